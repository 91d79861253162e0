/*
 * Shows seven weekday labels and keeps their selection in one int: index 0 goes with week_mon
 * through index 6 with week_sun, read with StaticHelper.CheckBit and written with
 * StaticHelper.SetBit. setValue pushes a whole value onto the labels through update, and each tap
 * flips one label and its index in value. Selected labels are activated and coloured
 * selectedWeekColor, others colorPrimary. Nothing is notified when a tap changes value, so callers
 * read getValue when they need it.
 */
package com.normeren.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.normeren.Helpers.StaticHelper;
import com.normeren.R;

public class WeekDaysComponent extends LinearLayout implements View.OnClickListener
{
    /**
     * Every constructor inflates the day line at once, so the label ids can be looked up right
     * after construction.
     */
    public WeekDaysComponent(Context context) {
        super(context);
        createView();
    }

    public WeekDaysComponent(Context context, AttributeSet attrs) {
        super(context, attrs);
        createView();
    }

    public WeekDaysComponent(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        createView();
    }

    public WeekDaysComponent(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        createView();
    }

    /**
     * Starts at 0, but no constructor calls update, so labels show their layout state until
     * setValue runs.
     */
    private int value = 0;
    /**
     * Cleared by setClickabled(false), which only makes onClick ignore taps; setValue and update
     * still change the labels.
     */
    private boolean enabled = true;
    /**
     * Recorded by setFontSize but read nowhere else, so the 22 default is not applied to the
     * labels.
     */
    private float fontSize = 22;

    public int getValue() {
        return  this.value;
    }

    public void setValue(int value) {
        this.value = value;
        update();
    }

    public void setClickabled(boolean value)
    {
        this.enabled = value;
    }


    /**
     * Sizes apply in sp, the unit TextView.setTextSize(float) uses; labels are looked up again
     * through this view on each call.
     */
    public void setFontSize(float size)
    {
        fontSize = size;

        TextView mon = findViewById(R.id.week_mon);
        mon.setTextSize(size);
        TextView tue = findViewById(R.id.week_tue);
        tue.setTextSize(size);
        TextView wend = findViewById(R.id.week_wend);
        wend.setTextSize(size);
        TextView thur = findViewById(R.id.week_thur);
        thur.setTextSize(size);
        TextView frid = findViewById(R.id.week_frid);
        frid.setTextSize(size);
        TextView satu = findViewById(R.id.week_satu);
        satu.setTextSize(size);
        TextView sun = findViewById(R.id.week_sun);
        sun.setTextSize(size);
    }

    /**
     * Rewrites all seven labels from value, so afterwards each label's activated state and colour
     * match value whatever taps came before.
     */
    public void update()
    {
        TextView mon = findViewById(R.id.week_mon);
        mon.setActivated(StaticHelper.CheckBit(value, 0));
        // Resources.getColor with a null theme resolves the colour without theme attributes.
        mon.setTextColor(getResources().getColor(mon.isActivated() ? R.color.selectedWeekColor : R.color.colorPrimary, null));

        TextView tue = findViewById(R.id.week_tue);
        tue.setActivated(StaticHelper.CheckBit(value, 1));
        tue.setTextColor(getResources().getColor(tue.isActivated() ? R.color.selectedWeekColor : R.color.colorPrimary, null));

        TextView wend = findViewById(R.id.week_wend);
        wend.setActivated(StaticHelper.CheckBit(value, 2));
        wend.setTextColor(getResources().getColor(wend.isActivated() ? R.color.selectedWeekColor : R.color.colorPrimary, null));

        TextView thur = findViewById(R.id.week_thur);
        thur.setActivated(StaticHelper.CheckBit(value, 3));
        thur.setTextColor(getResources().getColor(thur.isActivated() ? R.color.selectedWeekColor : R.color.colorPrimary, null));

        TextView frid = findViewById(R.id.week_frid);
        frid.setActivated(StaticHelper.CheckBit(value, 4));
        frid.setTextColor(getResources().getColor(frid.isActivated() ? R.color.selectedWeekColor : R.color.colorPrimary, null));

        TextView satu = findViewById(R.id.week_satu);
        satu.setActivated(StaticHelper.CheckBit(value, 5));
        satu.setTextColor(getResources().getColor(satu.isActivated() ? R.color.selectedWeekColor : R.color.colorPrimary, null));

        TextView sun = findViewById(R.id.week_sun);
        sun.setActivated(StaticHelper.CheckBit(value, 6));
        sun.setTextColor(getResources().getColor(sun.isActivated() ? R.color.selectedWeekColor : R.color.colorPrimary, null));
    }

    public void createView()
    {
        // Inflated with a null root, which drops the root's XML layout params, hence the explicit
        // MATCH_PARENT by WRAP_CONTENT params.
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.weeksdayline, null);
        layout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // removeAllViews keeps a single day line inside this layout if createView runs again.
        removeAllViews();
        addView(layout);

        // This component is the listener for all seven labels, so onClick tells them apart by view
        // id.
        layout.findViewById(R.id.week_mon).setOnClickListener(this);
        layout.findViewById(R.id.week_tue).setOnClickListener(this);
        layout.findViewById(R.id.week_wend).setOnClickListener(this);
        layout.findViewById(R.id.week_thur).setOnClickListener(this);
        layout.findViewById(R.id.week_frid).setOnClickListener(this);
        layout.findViewById(R.id.week_satu).setOnClickListener(this);
        layout.findViewById(R.id.week_sun).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Returning early while disabled leaves both the label and value untouched.
        if (!enabled)
            return;

        // v is the tapped label itself, and the casts below require each listed id to be a
        // TextView.
        switch (v.getId())
        {
            // Each case toggles the tapped label, recolours it and writes its new activated state
            // at its index: tapping an inactive week_mon activates it, colours it
            // selectedWeekColor and stores SetBit(value, 0, true) into value.
            case R.id.week_mon: {
                v.setActivated(!v.isActivated());
                ((TextView)v).setTextColor(getResources().getColor(v.isActivated() ? R.color.selectedWeekColor : R.color.colorPrimary, null));
                value = StaticHelper.SetBit(value, 0, v.isActivated());
                break;
            }
            case R.id.week_tue: {
                v.setActivated(!v.isActivated());
                ((TextView)v).setTextColor(getResources().getColor(v.isActivated() ? R.color.selectedWeekColor : R.color.colorPrimary, null));
                value = StaticHelper.SetBit(value, 1, v.isActivated());
                break;
            }
            case R.id.week_wend: {
                v.setActivated(!v.isActivated());
                ((TextView)v).setTextColor(getResources().getColor(v.isActivated() ? R.color.selectedWeekColor : R.color.colorPrimary, null));
                value = StaticHelper.SetBit(value, 2, v.isActivated());
                break;
            }
            case R.id.week_thur: {
                v.setActivated(!v.isActivated());
                ((TextView)v).setTextColor(getResources().getColor(v.isActivated() ? R.color.selectedWeekColor : R.color.colorPrimary, null));
                value = StaticHelper.SetBit(value, 3, v.isActivated());
                break;
            }

            case R.id.week_frid: {
                v.setActivated(!v.isActivated());
                ((TextView)v).setTextColor(getResources().getColor(v.isActivated() ? R.color.selectedWeekColor : R.color.colorPrimary, null));
                value = StaticHelper.SetBit(value, 4, v.isActivated());
                break;
            }

            case R.id.week_satu: {
                v.setActivated(!v.isActivated());
                ((TextView)v).setTextColor(getResources().getColor(v.isActivated() ? R.color.selectedWeekColor : R.color.colorPrimary, null));
                value = StaticHelper.SetBit(value, 5, v.isActivated());
                break;
            }
            case R.id.week_sun: {
                v.setActivated(!v.isActivated());
                ((TextView)v).setTextColor(getResources().getColor(v.isActivated() ? R.color.selectedWeekColor : R.color.colorPrimary, null));
                // week_sun uses index 6, the highest of the seven; no other index is touched by a
                // tap.
                value = StaticHelper.SetBit(value, 6, v.isActivated());
                break;
            }
        }
    }
}
