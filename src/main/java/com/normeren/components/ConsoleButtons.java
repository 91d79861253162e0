/*
 * Lays out six round command buttons as a console: a large start button at the bottom centre,
 * service and alarm buttons beside it, a lock button above it, and guard and SOS buttons on an arc
 * around it. Positions are recomputed from the view height in onDraw, and updateStates swaps icons
 * from a car's state bits and rules. Button press callbacks come here and drive a shared static
 * Lottie animation, and that animation's end or cancel is reported to parentHandler with the
 * button that started it. The animation must be assigned before setParentHandler is called, or
 * this view is never registered as its listener.
 */
package com.normeren.components;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.normeren.Helpers.StaticHelper;
import com.normeren.Models.BitwiseStates;
import com.normeren.Models.Car;
import com.normeren.R;

public class ConsoleButtons extends RelativeLayout implements ProgressImageView.OnCompletedHandler, Animator.AnimatorListener {

    /**
     * The buttons are created only by the two-argument constructor, the one used when inflating
     * from XML; the other constructors leave them null.
     */
    ImageButton startButton;
    ImageButton serviceButton;
    ImageButton guardButton;
    ImageButton lockButton;
    ImageButton sosButton;
    ImageButton alarmButton;
    /**
     * Remembers the button whose press started the shared animation, because the Animator
     * callbacks only receive the Animator and must still tell the parent which button it was.
     */
    ImageButton senderwaiting;

    /**
     * Static, so one animation view is shared by every ConsoleButtons instance and must be
     * assigned from outside.
     */
    public static LottieAnimationView progressAnimaton;

    /**
     * Registers this view only if progressAnimaton is already set, and only once however often it
     * is called.
     */
    public void setParentHandler(ProgressImageView.OnCompletedHandler parentHandler) {
        this.parentHandler = parentHandler;
        // removeAnimatorListener before addAnimatorListener keeps repeated calls from registering
        // this view twice.
        if (progressAnimaton != null){
            progressAnimaton.removeAnimatorListener(this);
            progressAnimaton.addAnimatorListener(this);
        }

    }

    ProgressImageView.OnCompletedHandler parentHandler;

    public ConsoleButtons(Context context) {
        super(context);

    }

    public ConsoleButtons(Context context,AttributeSet attrs) {
        super(context,attrs);
        // ViewGroups skip onDraw by default; this turns drawing on so onDraw runs and places the
        // buttons.
        this.setWillNotDraw(false);

        startButton = new ImageButton(getContext());
        startButton.setImageResource(R.drawable.start_button);
        startButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The tag records which command a button stands for, so a handler given the sender can
        // tell the buttons apart.
        startButton.setTag(StaticHelper.commandType.START_STOP_ENGINE);

        serviceButton = new ImageButton(context);
        serviceButton.setImageResource(R.drawable.service_button);
        serviceButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        serviceButton.setTag(StaticHelper.commandType.ENABLED_DISABLED_SERVICEMODE);

        guardButton = new ImageButton(context);
        guardButton.setImageResource(R.drawable.guard_butt);
        guardButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        guardButton.setTag(StaticHelper.commandType.ENABLED_DISABLED_GUARD);

        lockButton = new ImageButton(context);
        lockButton.setImageResource(R.drawable.lock_button_enable);
        lockButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        lockButton.setTag(StaticHelper.commandType.LOCK_UNLOCK_ENGINE);

        sosButton = new ImageButton(context);
        sosButton.setImageResource(R.drawable.sos_button);
        sosButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        sosButton.setTag(StaticHelper.commandType.SENDSOS);

        alarmButton = new ImageButton(context);
        alarmButton.setImageResource(R.drawable.alarm_button);
        alarmButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        alarmButton.setTag(StaticHelper.commandType.ENABLE_SIREN);

        // Each button reports its press start, completion and cancel to this view, which forwards
        // them to the animation and the parent.
        startButton.setCompletedHandler(this);
        serviceButton.setCompletedHandler(this);
        guardButton.setCompletedHandler(this);
        lockButton.setCompletedHandler(this);
        sosButton.setCompletedHandler(this);
        alarmButton.setCompletedHandler(this);

        // The fixed indices set the drawing order of the children, start button first.
        this.addView(startButton,0);
        this.addView(serviceButton,1);
        this.addView(guardButton,2);
        this.addView(lockButton,3);
        this.addView(sosButton,4);
        this.addView(alarmButton,5);
    }

    /**
     * Chooses each icon from the car's state bits and rules. The start button shows start or stop
     * when haveStartStop is set, otherwise the webasto icons when haveWebasto is set, and
     * otherwise it keeps its current image.
     */
    public void updateStates(Car car){

        if(car.getRules().haveStartStop){
            if(car.getStates().getStates(BitwiseStates.isAutostartActive)){
                startButton.setImageResource(R.drawable.stop_button);
            }else{
                startButton.setImageResource(R.drawable.start_button);
            }
        }else if (car.getRules().haveWebasto){
            if(car.getStates().getStates(BitwiseStates.isAutostartActive)){
                startButton.setImageResource(R.drawable.webasto_button_enable);
            }else{
                startButton.setImageResource(R.drawable.webasto_button_disable);
            }
        }

        if(car.getStates().getStates(BitwiseStates.isGuard)){
            guardButton.setImageResource(R.drawable.guard_butt);
        }else{
            guardButton.setImageResource(R.drawable.guard_button_enable);
        }

        if(car.getStates().getStates(BitwiseStates.isMobileAppLock)){
            lockButton.setImageResource(R.drawable.lock_button_enable);
        }else{
            lockButton.setImageResource(R.drawable.lock_button_disable);
        }

        if(car.getStates().getStates(BitwiseStates.isService)){
            serviceButton.setImageResource(R.drawable.service_button_enable);
        }else{
            serviceButton.setImageResource(R.drawable.service_button);
        }

        if(car.getSosState()){
            sosButton.setImageResource(R.drawable.sos_button_alert);
        }else{
            sosButton.setImageResource(R.drawable.sos_button);
        }

        // When every capability rule is false, all six buttons are hidden and made unclickable.
        if(!car.getRules().callOperator &&
                !car.getRules().changeSiren &&
                !car.getRules().changeService &&
                !car.getRules().changeLockEngine &&
                !car.getRules().changeGuardAllowed &&
                !car.getRules().haveStartStop &&
                    !car.getRules().haveWebasto){
            startButton.setVisibility(View.INVISIBLE);
            startButton.setClickable(false);
            serviceButton.setVisibility(View.INVISIBLE);
            serviceButton.setClickable(false);
            guardButton.setVisibility(View.INVISIBLE);
            guardButton.setClickable(false);
            lockButton.setVisibility(View.INVISIBLE);
            lockButton.setClickable(false);
            sosButton.setVisibility(View.INVISIBLE);
            sosButton.setClickable(false);
            alarmButton.setVisibility(View.INVISIBLE);
            alarmButton.setClickable(false);
        }


    }

    /**
     * All sizes come from the height. For example, at a height of 500 px, diameter is 160,
     * diameterStart is 285 and indent is 10, so the start button's top is at 225 and its bottom at
     * 510, 10 px past the view's bottom edge.
     */
    @Override
    protected  void onDraw(Canvas canvas){
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        int diameter = (int) (viewHeight * 0.32f);
        int diameterStart = (int) (viewHeight * 0.57f);
        int indent = (int) (viewHeight * 0.02f);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(diameterStart, diameterStart);

        startButton.setLayoutParams(lp);
        startButton.setX((viewWidth/2)-(diameterStart/2));
        startButton.setY((viewHeight-diameterStart) + indent);

        lp = new RelativeLayout.LayoutParams(diameter, diameter);

        serviceButton.setLayoutParams(lp);
        // The right edge of the service button lands one and a half indents left of the start
        // button's left edge; with the sample numbers, x = w/2 − 142 − 10 − 160 − 5 = w/2 − 317.
        serviceButton.setX((viewWidth/2)-(diameterStart/2)-indent-diameter-(indent/2));
        serviceButton.setY(viewHeight-diameter);

        lp = new RelativeLayout.LayoutParams(diameter, diameter);

        alarmButton.setLayoutParams(lp);
        // Mirrors the service button on the right: the left edge is one and a half indents past
        // the start button's right edge, x = w/2 − 142 + 10 + 285 + 5 = w/2 + 158.
        alarmButton.setX((viewWidth/2)-(diameterStart/2)+indent+diameterStart+(indent/2));
        alarmButton.setY(viewHeight-diameter);

        lp = new RelativeLayout.LayoutParams(diameter, diameter);

        lockButton.setLayoutParams(lp);
        // Centred above the start button; with the sample numbers, y = 215 − 10 − 160 + 5 = 50.
        lockButton.setY((viewHeight-diameterStart)-indent-diameter+(indent/2));
        lockButton.setX((viewWidth/2)-(diameter/2));


        // Guard and SOS sit on a circle around the start button's centre at (w/2, height −
        // diameterStart/2). With the sample numbers, radius = 160 + 10 + 80 = 250, so at 55° the
        // centre is about 205 px left and 143 px above, which gives y = 358 − 143 = 215.
        double guardAngle = 55.0;
        double radius = diameter + indent + (diameter/2);
        double guardButtonX = (viewWidth/2) - (Math.sin(Math.toRadians(guardAngle)) * (radius));
        double guardButtonY = (viewHeight-(diameterStart/2)) - (Math.cos(Math.toRadians(guardAngle)) * (radius));


        lp = new RelativeLayout.LayoutParams(diameter, diameter);

        guardButton.setLayoutParams(lp);
        // Subtracting half the diameter converts the computed centre into the top-left corner that
        // setX and setY expect.
        guardButton.setX((float) guardButtonX - (diameter/2));
        guardButton.setY((float) guardButtonY - (diameter/2));

        // A negative angle makes the sine negative, so the SOS button mirrors the guard button to
        // the right of centre.
        double sosAngle = -55.0;
        double sosButtonX = (viewWidth/2) - (Math.sin(Math.toRadians(sosAngle)) * (radius));
        double sosButtonY = (viewHeight-(diameterStart/2)) - (Math.cos(Math.toRadians(sosAngle)) * (radius));

        lp = new RelativeLayout.LayoutParams(diameter, diameter);

        sosButton.setLayoutParams(lp);
        sosButton.setX((float) sosButtonX - (diameter/2));
        sosButton.setY((float) sosButtonY - (diameter/2));


    }

    public ConsoleButtons(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ConsoleButtons(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void onCompleteAnimation(ImageButton sender) {
        if(parentHandler!=null){
            parentHandler.onCompleteAnimation(sender);
        }
    }


    /**
     * Rewinds and replays the shared animation, and notifies the parent only when an animation
     * view exists.
     */
    @Override
    public void onStartAnimation(ImageButton sender) {
        senderwaiting = sender;
        if(progressAnimaton!=null){
            progressAnimaton.setProgress(0);
            progressAnimaton.playAnimation();

            if(parentHandler!=null){
                parentHandler.onStartAnimation(sender);
            }
        }
    }

    /**
     * Stops and rewinds the shared animation; unlike onStartAnimation, it does not call the parent
     * directly.
     */
    @Override
    public void onCancelAnimation(ImageButton sender) {
        if(progressAnimaton!=null){
            progressAnimaton.cancelAnimation();
            progressAnimaton.setProgress(0);
        }

    }

    @Override
    public void onAnimationStart(Animator animator) {

    }

    /**
     * Rewinds the animation and reports the remembered sender, so the parent learns which button
     * completed its hold.
     */
    @Override
    public void onAnimationEnd(Animator animator) {
        if(parentHandler!=null){
            progressAnimaton.setProgress(0);
            parentHandler.onCompleteAnimation(senderwaiting);
        }
    }

    @Override
    public void onAnimationCancel(Animator animator) {
        if(parentHandler!=null){
            parentHandler.onCancelAnimation(senderwaiting);
        }
    }

    @Override
    public void onAnimationRepeat(Animator animator) {

    }
}
