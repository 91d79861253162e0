/*
 * Fragment for the left panel: it inflates fragment_carmanage_leftpanel and shows the back button
 * only when BasicActivity.carslist holds more than one entry.
 */
package com.normeren.components;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.normeren.Activity.BasicActivity;
import com.normeren.R;

/**
 * Both the constructor and onCreate store this fragment in a static field, and onDestroy clears it.
 * getInstance returns the last one built, or null before any exists or once it is destroyed.
 */
public class LeftPanelDrawer extends Fragment {

    private static LeftPanelDrawer instance;
    public LeftPanelDrawer()
    {
        instance = this;
    }

    public static LeftPanelDrawer getInstance()
    {
        return instance;
    }

    private LinearLayout mDrawerListView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The identity check stops an older fragment's destruction from clearing a newer instance
        // already registered.
        if (instance == this) instance = null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout root must be a LinearLayout for this cast; attachToRoot is false because the
        // fragment manager adds the returned view to the container.
        mDrawerListView = (LinearLayout)inflater.inflate(R.layout.fragment_carmanage_leftpanel, container, false);
        return mDrawerListView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ImageView button = view.findViewById(R.id.backbuttonleftpanel);
        // The list size is read once, when the view is created: 2 or more shows the button, 0 or 1
        // hides it without keeping its space.
        if (BasicActivity.carslist.size() > 1)
        {
            button.setVisibility(View.VISIBLE);
        }
        else {
            button.setVisibility(View.GONE);
        }
    }
}
