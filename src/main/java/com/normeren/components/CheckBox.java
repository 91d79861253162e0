/*
 * Provides an image view that acts as a two-state check box, swapping between an enabled and a
 * disabled drawable. The click listener flips the flag and swaps the image, and setChecked sets
 * both from code without going through the listener. The box starts checked, so each constructor
 * shows the enabled drawable.
 */
package com.normeren.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;

import com.normeren.R;

public class CheckBox extends androidx.appcompat.widget.AppCompatImageView{
    /**
     * Starts true, so each constructor sets the enabled drawable to match.
     */
    boolean isChecked = true;

    OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // The cast holds because this listener is only attached to CheckBox instances, in the
            // constructors.
            CheckBox box = ((CheckBox)view);
            box.isChecked = !box.isChecked;
            if(box.isChecked){
                box.setImageResource(R.drawable.checkbox_enabled);
            }else if (!box.isChecked){
                box.setImageResource(R.drawable.checkbox_disabled);
            }
        }
    };

    public CheckBox(Context context) {
        super(context);

        this.setOnClickListener(clickListener);
        this.setImageResource(R.drawable.checkbox_enabled);
    }

    public CheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setOnClickListener(clickListener);
        this.setImageResource(R.drawable.checkbox_enabled);

    }

    public CheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.setOnClickListener(clickListener);
        this.setImageResource(R.drawable.checkbox_enabled);


    }

    // Properties

    private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener;

   public boolean isChecked(){
        return isChecked;
   }

   /**
    * Changes the state and image directly, so no click is simulated and no toggle happens;
    * setChecked(true) on a checked box just reapplies the enabled drawable.
    */
   public void setChecked(boolean isCheckedN){
        isChecked=isCheckedN;
       if(isChecked){
           this.setImageResource(R.drawable.checkbox_enabled);
       }else if (!isChecked){
           this.setImageResource(R.drawable.checkbox_disabled);
       }
   }

}
