/*
 * Plays a scale animation and, once the animation view reports completion, opens LoginActivity and
 * finishes itself.
 */
package com.normeren.Activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.normeren.NormeRenApp;
import com.normeren.R;
import com.normeren.components.WaitingAnimationView;

public class SplashActivity extends AppCompatActivity implements WaitingAnimationView.CompletedHandle{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        WaitingAnimationView img = findViewById(R.id.imagewaitng);
        // Registered before the animation starts, so the view can call onComplete here when it
        // ends.
        img.handler = this;
        img.startScaleAnimation();
    }

    @Override
    public void onComplete() {
        startActivity(new Intent(NormeRenApp.getContext(), LoginActivity.class));
        finish();
    }
}
