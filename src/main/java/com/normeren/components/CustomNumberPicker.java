/*
 * Provides a vertical picker of an up arrow, a two-digit value and a down arrow, with the value
 * wrapping between 0 and max. Every constructor builds the children through initViews and starts
 * the value at the current hour of day. Vertical drags step the value each 10 px, and releasing
 * over an arrow region steps it once.
 */
package com.normeren.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.normeren.R;

import java.util.Calendar;

public class CustomNumberPicker extends LinearLayout implements View.OnClickListener{

    private final int position= 0;

    /**
     * The default of 23 matches the range of hours of the day.
     */
    private int max=23;

    TextView viewCenter;
    FontAwesomeTextView viewDown;
    FontAwesomeTextView viewUp;

    private float curY=0;
    int center_value=12;
    String posfix="ч.";

    /**
     * Re-wraps the current value at once; for example, a value of 20 after setMax(10) becomes 0.
     */
    public void setMax(int max){
        this.max=max;
        updateValue();
    }

    public void setCurrent(int cur){
        center_value=cur;
        updateValue();
    }

    public void setPosfix(String postfix){
        this.posfix=postfix;
        updateValue();
    }

    public int getCurrentValue(){
        return center_value;
    }

    public CustomNumberPicker(Context context) {
        super(context);

        initViews();
    }

    public CustomNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews();
    }

    public CustomNumberPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    public CustomNumberPicker(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews();
    }

    /**
     * The null checks create each child only once, but the views are added on every call.
     */
    public void initViews(){

        if(viewDown == null){
            viewDown = new FontAwesomeTextView(this.getContext());
        }

        if(viewUp == null){
            viewUp = new FontAwesomeTextView(this.getContext());
        }

        if(viewCenter == null){
            viewCenter = new FontAwesomeTextView(this.getContext());
        }

        this.setOrientation(VERTICAL);

        viewDown.setTextColor(this.getContext().getResources().getColor(R.color.colorAccent));
        viewUp.setTextColor(this.getContext().getResources().getColor(R.color.colorAccent));
        viewCenter.setTextColor(this.getContext().getResources().getColor(R.color.colorAccent));

        this.addView(viewUp);
        this.addView(viewCenter);
        this.addView(viewDown);

        viewUp.setLayoutParams( new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
        viewDown.setLayoutParams( new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));

        viewUp.setLayoutParams( new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));

        // Overrides any earlier value with the current hour; at 14:30, the centre shows "14".
        center_value = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        viewCenter.setText(String.format("%02d", center_value));
        viewCenter.setTextSize(16);
        viewDown.setText(R.string.fadown);
        viewUp.setText(R.string.faup);
        viewDown.setTextSize(22);
        viewUp.setTextSize(22);
        viewUp.setOnClickListener(this);
        viewDown.setOnClickListener(this);
        viewDown.setGravity(Gravity.CENTER);
        viewUp.setGravity(Gravity.CENTER);
        viewUp.setAlpha(0.7f);
        viewDown.setAlpha(0.7f);
        viewCenter.setGravity(Gravity.CENTER);

        viewDown.setPadding(4, 4, 4, 4);
        viewUp.setPadding(4, 4, 4, 4);
        viewCenter.setPadding(4, 4, 4, 4);

        updateValue();
    }

    /**
     * Wraps by a single adjustment, not by modulo: with max 23, 24 becomes 0 and −1 becomes 23,
     * but 30 also becomes 0.
     */
    void updateValue() {
        if(center_value>max) center_value=0;
        if(center_value<0) center_value=max;
        viewCenter.setText(String.format("%02d", center_value));
    }

    /**
     * Handles every touch itself without calling super, so the arrow children receive no touch
     * events. A drag upward gives a positive dY and lowers the value, and a drag downward raises
     * it.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if(event.getAction()==MotionEvent.ACTION_MOVE){
            int dY= (int) (curY- event.getY());
            if(dY>0){
                // A step happens once the distance reaches 10 px, for example at 12 but not at 8.
                // curY resets only when a step happens.
                if(dY>=10){
                    center_value--;
                    updateValue();
                    curY= event.getY();
                    return true;
                }
            }else if(dY<-1){
                if(dY<=-10){
                    center_value++;
                    updateValue();
                    curY= event.getY();
                    return true;
                }
            }
            return false;
        }
        else if(event.getAction()==MotionEvent.ACTION_DOWN){
            curY= event.getY();
            return true;
        }
        else if(event.getAction()==MotionEvent.ACTION_UP){
            // On release, a point above the up arrow's bottom edge lowers the value and a point
            // below the down arrow's top edge raises it; this also happens when a drag ends there.
            if(viewUp.getY()+viewUp.getHeight()>event.getY()){
                center_value--;
                updateValue();
            }else if(viewDown.getY()<event.getY()){
                center_value++;
                updateValue();
            }

            return false;
        }
        return false;
    }

    /**
     * Only the up arrow is handled, and it lowers the value, matching the release handling.
     */
    @Override
    public void onClick(View view) {
        if(view==viewUp){
            center_value--;
            updateValue();
        }
    }

}
