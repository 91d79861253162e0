/*
 * Contact screen whose rows open the dialer with one of two numbers, an email composer or the
 * company website. onViewCreated makes the fragment the click listener of each row found in the
 * layout, skipping any that are absent, and onClick picks the action by the clicked view's id.
 */
package com.normeren.Fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.normeren.R;

public class ContactsFragment extends Fragment implements View.OnClickListener {

    public static ContactsFragment instance;
    /**
     * Returns the cached fragment, creating it on the first call.
     */
    public static ContactsFragment getInstance() {
        if(instance==null)
            instance = new ContactsFragment();
        return instance;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_contacts,container,false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        LinearLayout calloperatorsbutton = view.findViewById(R.id.calloperatorsbutton);
        if(calloperatorsbutton!=null) {
            calloperatorsbutton.setOnClickListener(this);
        }
        LinearLayout calltoclientotdel = view.findViewById(R.id.calltoclientotdel);
        if(calltoclientotdel!=null) {
            calltoclientotdel.setOnClickListener(this);
        }
        LinearLayout openwriteemailform = view.findViewById(R.id.openwriteemailform);
        if(openwriteemailform!=null) {
            openwriteemailform.setOnClickListener(this);
        }
        LinearLayout opensiteurl = view.findViewById(R.id.opensiteurl);
        if(opensiteurl!=null) {
            opensiteurl.setOnClickListener(this);
        }
    }

    /**
     * Lint warns that R.id values may stop being constants, and a switch on them compiles only
     * while they are final.
     */
    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View view) {
        switch (view.getId())
        {
            case R.id.calloperatorsbutton:
                // ACTION_DIAL only fills in the number in the dialer without placing the call, so
                // no call permission is needed.
                startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:80000000000")));
                break;

            case R.id.calltoclientotdel:
                startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:80000000001")));
                break;

            case R.id.openwriteemailform:
                // ACTION_SENDTO with mailto data limits the choice to email apps. The recipient is
                // also passed in EXTRA_EMAIL, and both the subject and the chooser title read
                // "Feedback".
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                emailIntent.setData(Uri.parse("mailto:info@company.example"));
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "info@company.example" });
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Обратная связь");
                startActivity(Intent.createChooser(emailIntent, "Обратная связь"));
                break;

            case R.id.opensiteurl:
                // ACTION_VIEW on a web URI lets the system open it in an app that handles links,
                // normally a browser.
                Intent openurl = new Intent(Intent.ACTION_VIEW, Uri.parse("https://company.example"));
                startActivity(openurl);
                break;
        }
    }
}
