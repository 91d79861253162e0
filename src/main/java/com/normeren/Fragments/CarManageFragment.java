/*
 * Drives the car control screen. On view creation it sets up the alert notification channel, the
 * car title and the console button panel. refreshView then maps the selected car's state bits onto
 * status icons, a speed readout, a waiting indicator and the main car Lottie animation. The
 * console buttons call back into onStartAnimation, onCompleteAnimation and onCancelAnimation;
 * completion checks the car's rules, may ask for confirmation, then sends a command or, for most
 * demo commands, schedules a state change 10 seconds later. Each command stores waitstate and
 * waitvalue, and later refreshView calls compare them with fresh state to stop the waiting
 * indicator.
 */
package com.normeren.Fragments;

import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.airbnb.lottie.LottieAnimationView;
import com.normeren.Activity.BasicActivity;
import com.normeren.Database.SharedPrefs;
import com.normeren.Firebase.NotificationApiHelper;
import com.normeren.Helpers.EventsCodes;
import com.normeren.Helpers.PlaySoundHandler;
import com.normeren.Helpers.StaticHelper;
import com.normeren.Models.BitwiseStates;
import com.normeren.Models.Rules;
import com.normeren.NormeRenApp;
import com.normeren.R;
import com.normeren.components.ConsoleButtons;
import com.normeren.components.ImageButton;
import com.normeren.components.LeftPanelDrawer;
import com.normeren.components.ProgressImageView;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the handler of the console button panel, so its three animation callbacks receive
 * every console button press; all car data is read from the static BasicActivity.selectedCar.
 */
public class CarManageFragment extends Fragment implements ProgressImageView.OnCompletedHandler {

    LeftPanelDrawer leftPanelDraw;
    /**
     * Waiting indicator shown while a command is pending; refreshView looks it up again on each
     * call, and updateAnimate and the command methods need it to be non-null.
     */
    LottieAnimationView carsendwaitingcommand2;
    /**
     * Shared instance handed out by getInstance.
     */
    public static CarManageFragment instance;
    /**
     * Side length in pixels for the status icons; it stays 0 until onViewCreated computes it, so
     * refreshView needs onViewCreated to run first.
     */
    int calc_size_icon = 0;
    /**
     * File name of the animation loaded into the main car view; refreshView calls setAnimation
     * only when the chosen file differs from this value, so the same file is not reloaded.
     */
    String currentcarstate = "smokeclosedoor.json";
    /**
     * File name loaded into the waiting indicator, compared by updateAnimate in the same way as
     * currentcarstate.
     */
    String currentanimation = "";
    /**
     * Set in onResume when all three system animation scales are zero; onCompleteAnimation then
     * asks for confirmation before sending a command.
     */
    boolean isAnimationDisabled = false;

    /**
     * Kind of pending command: 0 at start, 1 autostart, 2 engine lock, 3 guard, 4 service, 5
     * siren, and -1 once refreshView has seen the expected state; refreshView's switch reads it.
     */
    int waitstate = 0;
    /**
     * Flag value the pending command is expected to produce, compared by refreshView with the bit
     * that matches waitstate.
     */
    boolean waitvalue = false;
    TextView sendingmessageinfotext;
    ConsoleButtons consoleButtonsPanel;
    Timer demoTimer;

    public CarManageFragment() {
        // Required empty public constructor
    }


    /**
     * Creates the shared instance on the first call only. Every call clears both cached animation
     * names, and because an empty string matches no animation file, the next refreshView and
     * updateAnimate load their animations again.
     */
    public static CarManageFragment getInstance() {
        if (instance == null) instance = new CarManageFragment();
        instance.currentcarstate = "";
        instance.currentanimation = "";
        return instance;
    }

    /**
     * Inflates the layout, stops any animation left on the main car view, and may pick a stored
     * time zone index by matching the device's current UTC offset against the timeZones string
     * array.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_carmanage_withpanel, container, false);
        LottieAnimationView mainCarView = view.findViewById(R.id.maincarview3);
        mainCarView.cancelAnimation();
        mainCarView.clearAnimation();
        mainCarView.invalidate();
        // Runs when no zone index is stored (-1), or when one is stored and timeZoneIsDefault is
        // true. A zone the user chose with the default flag off is left alone.
        if ((SharedPrefs.read("timeZoneIsDefault", true) && SharedPrefs.read("timeZone", -1) != -1) || SharedPrefs.read("timeZone", -1) == -1) {
            String[] tzs = getResources().getStringArray(R.array.timeZones);
            for (int i = 0; i < tzs.length; i++) {
                // Characters 4 to 9 of each entry must hold a sign, two-digit hours, one separator
                // and two-digit minutes, so every entry needs at least 10 characters. For example,
                // "+03:00" gives hrs 3 and mins 0, which is 3 * 3600000 = 10800000 ms. The sign
                // applies to both parts.
                String time = tzs[i].subSequence(4, 10).toString();
                // The first three characters keep the sign, so "-05" parses to -5.
                int hrs = Integer.parseInt(time.substring(0, 3));
                // Minutes get the same sign by prefixing character 0. For "-05:30" this parses
                // "-30", so the offset is -5 * 3600000 + -30 * 60000 = -19800000 ms.
                int mins = Integer.parseInt(time.charAt(0) + time.substring(4, 6));
                // getOffset at the current instant includes any daylight saving shift, so the
                // match depends on the moment of the call.
                if (TimeZone.getDefault().getOffset(System.currentTimeMillis()) == (hrs * 3600000 + mins * 60000)) {
                    // The first matching entry wins, and its array index, not its text, is stored;
                    // if nothing matches, the stored value is unchanged.
                    SharedPrefs.write("timeZone", i);
                    break;
                }
            }
        }
        return view;

    }

    /**
     * Re-reads the system animation settings on every resume, then redraws from the current car
     * state.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {

            // Each scale defaults to 1 when the setting is absent, so a missing value counts as
            // animations being on.
            float animDuration = android.provider.Settings.Global.getFloat(getActivity().getContentResolver(), android.provider.Settings.Global.ANIMATOR_DURATION_SCALE, 1);
            float animTransition = android.provider.Settings.Global.getFloat(getActivity().getContentResolver(), android.provider.Settings.Global.TRANSITION_ANIMATION_SCALE, 1);
            float animWindow = android.provider.Settings.Global.getFloat(getActivity().getContentResolver(), android.provider.Settings.Global.WINDOW_ANIMATION_SCALE, 1);

            // Animations count as off only when all three scales are exactly zero; any one
            // non-zero scale keeps them on.
            if (animDuration == 0 && animTransition == 0 && animWindow == 0) {
                // диактивировать анимации

                isAnimationDisabled = true;
            } else {
                // оставить анимации
                isAnimationDisabled = false;
            }

        } catch (Exception er) {
            er.printStackTrace();
        }
        // Runs even when reading the settings failed, so isAnimationDisabled keeps its previous
        // value in that case.
        refreshView();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Clearing the cached names makes the next refresh load both animations again after the
        // fragment comes back.
        currentcarstate = "";
        currentanimation = "";
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // When hidden, the main car animation is stopped and rewound to its first frame; nothing
        // is restarted on show here, since that happens in refreshView.
        if (hidden) {
            LottieAnimationView view = getActivity().findViewById(R.id.maincarview3);
            view.cancelAnimation();
            view.setProgress(0f);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // Notification channels exist only from API 26, so all channel handling is inside this
        // check.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android does not let an app raise the importance of a channel it has already
            // created, so a channel below IMPORTANCE_HIGH is deleted and built again through
            // alertChannel.
            NotificationChannel channelAlert = NormeRenApp.notificationManager.getNotificationChannel("com.normeren.channelalert");
            //проверка на существование канала и его приоритета
            if (channelAlert == null || channelAlert.getImportance() != NotificationManager.IMPORTANCE_HIGH) {
                //если приоритет не тот, что нужен, то удаление нужно для обновления
                if (channelAlert != null)
                    NormeRenApp.notificationManager.deleteNotificationChannel("com.normeren.channelalert");
                NotificationApiHelper.alertChannel(getContext(), true);
            }
            // Shown once: the askedAboutNotifications flag is written before the dialog appears,
            // so dismissing it without opening settings also stops later prompts. Demo cars and
            // channels that already bypass Do Not Disturb skip it.
            if (!BasicActivity.selectedCar.getIsDemo() && !NormeRenApp.notificationManager.getNotificationChannel("com.normeren.channelalert").canBypassDnd() && !SharedPrefs.read("askedAboutNotifications", false)) {
                SharedPrefs.write("askedAboutNotifications", true);
                StaticHelper.createanotify_double("Внимание", "Важные уведомления могут приходить с задержкой!\nДля получения Push-уведомлений в режиме \"Не беспокоить\" перейдите в настройки и установите соответствующее разрешение.\nЕсли в настройках приложения не оказалось нужного пункта, необходимо перейти в настройки режима \"Не беспокоить\" и добавить разрешение там.", getContext(), "Настройки", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((AlertDialog) view.getTag()).dismiss();
                        // Opens the system settings page for this app's alert channel; the
                        // listener expects the clicked view's tag to hold the dialog, which it
                        // dismisses first.
                        Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                        intent.putExtra(Settings.EXTRA_APP_PACKAGE,
                                getContext().getPackageName());
                        intent.putExtra(Settings.EXTRA_CHANNEL_ID,
                                NormeRenApp.notificationManager.getNotificationChannel("com.normeren.channelalert").getId());
                        startActivity(intent);
                    }
                });
            }
        }

        // Everything below reads selectedCar, so the view stays unfilled when no car is selected.
        if (BasicActivity.selectedCar != null) {
            View newPushMark = view.findViewById(R.id.newpushmark);
            // The visibility of the new push mark is stored as a View constant in preferences and
            // defaults to INVISIBLE.
            newPushMark.setVisibility(SharedPrefs.read("visibility", View.INVISIBLE));

            // Static field shared with ConsoleButtons, so the most recently created view's
            // progress animation replaces any earlier one.
            ConsoleButtons.progressAnimaton = view.findViewById(R.id.progressanimatorlottie);

            // Icons take 4.8% of the screen height, for example 2000 px gives 96 px after the cast
            // drops the fraction.
            calc_size_icon = (int) (getResources().getDisplayMetrics().heightPixels * 0.048);
            TextView carinfolabel = view.findViewById(R.id.carlabelhead);

            // Builds the header from model, registration number and contract number, putting a
            // newline only between non-empty parts. Model "A" and number "B" give "A\nB"; with no
            // model, the number alone is shown.
            String name = "";
            if (BasicActivity.selectedCar.model != null)
                name = BasicActivity.selectedCar.model;
            if (BasicActivity.selectedCar.gos_number != null)
                name += ((name.length() > 0 ? ("\n" + BasicActivity.selectedCar.gos_number) : BasicActivity.selectedCar.gos_number));
            // The contract number is added only for a non-demo car and a user whose role_id is not
            // 0. When the name is still empty, it appears without the "Договор" prefix.
            if (!BasicActivity.selectedCar.getIsDemo() && BasicActivity.currentUser.role_id != 0 && BasicActivity.selectedCar.deal_number != null)
                name += ((name.length() > 0 ? ("\nДоговор " + BasicActivity.selectedCar.deal_number) : BasicActivity.selectedCar.deal_number));
            carinfolabel.setText(name);

            sendingmessageinfotext = view.findViewById(R.id.sendingmessageinfotext);

            // The panel reports its button animation progress back to this fragment's
            // onStartAnimation, onCompleteAnimation and onCancelAnimation.
            consoleButtonsPanel = view.findViewById(R.id.consoleButtospanel);
            if (consoleButtonsPanel != null)
                consoleButtonsPanel.setParentHandler(this);

            /**
             * Требуется заполнить анкету
             */
            if (BasicActivity.selectedCar.getRules().allowEditAnketa && BasicActivity.selectedCar.getRules().requiredAnketa) {
                // The questionnaire prompt appears on every view creation while both rules stay
                // true; its button closes the dialog and broadcasts ON_OPEN_EDITANKETA for another
                // component to handle.
                StaticHelper.createanotify_double("Внимание", "Требуется заполнить анкету, иначе регирование производиться не будет!", getContext(), "Заполнить", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((AlertDialog) v.getTag()).cancel();
                        StaticHelper.SendBroadcastMessage(EventsCodes.ON_OPEN_EDITANKETA);
                    }
                });
            }
            // Draws the state once the view is built; onResume calls refreshView again afterwards.
            refreshView();
        }

    }

    /**
     * Redraws every status element from selectedCar's state bits. Each view is found through the
     * activity and null-checked, so layouts lacking some of them still work. Call it again
     * whenever the car state changes; it also decides whether a pending command has finished.
     */
    public void refreshView() {
        if (BasicActivity.selectedCar != null) {
            ImageView carstate = getActivity().findViewById(R.id.guardorservicestate);
            if (carstate != null) {
                // Each icon is resized to calc_size_icon on every refresh.
                carstate.getLayoutParams().height = calc_size_icon;
                carstate.getLayoutParams().width = calc_size_icon;
                // The guard/service icon is hidden when neither mode is on. Service takes
                // precedence, so with both bits set the service sign is shown.
                if (!BasicActivity.selectedCar.getStates().getStates(BitwiseStates.isGuard) && !BasicActivity.selectedCar.getStates().getStates(BitwiseStates.isService)) {
                    carstate.setVisibility(View.GONE);
                } else {
                    carstate.setVisibility(View.VISIBLE);
                    if (BasicActivity.selectedCar.getStates().getStates(BitwiseStates.isService)) {
                        carstate.setImageResource(R.drawable.sign_service_on_am);
                    } else if (!BasicActivity.selectedCar.getStates().getStates(BitwiseStates.isService) && BasicActivity.selectedCar.getStates().getStates(BitwiseStates.isGuard)) {
                        carstate.setImageResource(R.drawable.sign_lock_on_am);
                    }
                }

            }

            // Left panel labels show the raw model and registration number, which may be null.
            TextView carlabelleftpanel = getActivity().findViewById(R.id.carleftpanellabel);
            TextView cargosnumorvinleftpanel = getActivity().findViewById(R.id.cargosnumorvinleftpanel);

            if (carlabelleftpanel != null) {
                carlabelleftpanel.setText(BasicActivity.selectedCar.model);
            }
            if (cargosnumorvinleftpanel != null) {
                cargosnumorvinleftpanel.setText(BasicActivity.selectedCar.gos_number);
            }

            ImageView akbstate = getActivity().findViewById(R.id.akbimagestate);
            if (akbstate != null) {
                akbstate.getLayoutParams().height = calc_size_icon;
                akbstate.getLayoutParams().width = calc_size_icon;
                // The battery icon is a bitmap with the board voltage value drawn as text onto the
                // battery drawable.
                akbstate.setImageBitmap(StaticHelper.drawPowerText(String.valueOf(BasicActivity.selectedCar.getStates().board), R.drawable.battery_sign_on_am, 0.0117f));
            }
            // The lock icon is visible exactly while the isMobileAppLock bit is set.
            ImageView lockenginestate = getActivity().findViewById(R.id.lockenginestatecar);
            if (lockenginestate != null) {
                lockenginestate.getLayoutParams().height = calc_size_icon;
                lockenginestate.getLayoutParams().width = calc_size_icon;
                lockenginestate.setVisibility(BasicActivity.selectedCar.getStates().getStates(BitwiseStates.isMobileAppLock) ? View.VISIBLE : View.GONE);
            }

            ImageView iconalarm = getActivity().findViewById(R.id.car_alarm_state);
            if (iconalarm != null) {
                iconalarm.setVisibility((BasicActivity.selectedCar.getStates().getStates(BitwiseStates.isAlarm) ? View.VISIBLE : View.GONE));
            }

            // Speed is shown only while ignition is on and the car is not parked.
            LinearLayout layerspeedcar = getActivity().findViewById(R.id.speedlayer_car);
            if (layerspeedcar != null) {
                if (!BasicActivity.selectedCar.getStates().getStates(BitwiseStates.isPark) && BasicActivity.selectedCar.getStates().getStates(BitwiseStates.isIgn)) {
                    layerspeedcar.setVisibility(View.VISIBLE);
                    TextView speedvalue = getActivity().findViewById(R.id.speedvalueset_car);
                    if (speedvalue != null) {
                        speedvalue.setText(String.valueOf(BasicActivity.selectedCar.getStates().speed));
                    }
                } else layerspeedcar.setVisibility(View.GONE);
            }

            // The connection icon shows "not connected" when the last report is more than an hour
            // old. Otherwise it shows signal bars 0 to 4 from the gsm value.
            ImageView iconconnect = getActivity().findViewById(R.id.car_connection_state);
            if (iconconnect != null) {
                Calendar calendar = Calendar.getInstance();
                calendar.add(Calendar.HOUR, -1);
                Calendar carGmt = Calendar.getInstance();
                // gmt is held in seconds and converted to milliseconds, for example 1000 becomes
                // 1000000.
                carGmt.setTimeInMillis(BasicActivity.selectedCar.getStates().gmt * 1000L);
                // A report from 90 minutes ago falls before the one-hour mark and shows not
                // connected; one from 30 minutes ago goes on to the signal bars.
                if (calendar.after(carGmt))
                    iconconnect.setImageResource(R.drawable.network_not_connected);
                else {
                    // gsm values outside 0 to 4 match no case and leave whatever image the view
                    // already had.
                    switch ((int) BasicActivity.selectedCar.getStates().gsm) {
                        case 0:
                            iconconnect.setImageResource(R.drawable.network_connected_0);
                            break;
                        case 1:
                            iconconnect.setImageResource(R.drawable.network_connected_1);
                            break;
                        case 2:
                            iconconnect.setImageResource(R.drawable.network_connected_2);
                            break;
                        case 3:
                            iconconnect.setImageResource(R.drawable.network_connected_3);
                            break;
                        case 4:
                            iconconnect.setImageResource(R.drawable.network_connected_4);
                            break;
                    }
                }
            }
            // The parking icon is always made visible; it shows the running engine while ignition
            // is on and the parking sign otherwise.
            ImageView carstateparking = getActivity().findViewById(R.id.car_parking_state);
            if (carstateparking != null) {
                if (BasicActivity.selectedCar.getStates().getStates(BitwiseStates.isIgn)) {
                    carstateparking.setVisibility(View.VISIBLE);
                    carstateparking.setImageResource(R.drawable.is_engine_true);
                } else {
                    carstateparking.setVisibility(View.VISIBLE);
                    carstateparking.setImageResource(R.drawable.parking_sign);
                }
            }

            // If the waiting indicator is idle, its animation is simply brought up to date. While
            // it runs, a command is pending, and it is reset only when the state matches what that
            // command expects.
            carsendwaitingcommand2 = getActivity().findViewById(R.id.carsendwaitingcommand2);
            if (carsendwaitingcommand2 != null) {
                if (!carsendwaitingcommand2.isAnimating()) {
                    updateAnimate();
                } else {
                    // Each case compares waitvalue with the bit its command changes. On a match,
                    // updateAnimate stops the indicator and waitstate becomes -1; otherwise the
                    // indicator keeps running until a later refresh. At -1 no case matches, so a
                    // running indicator is left alone.
                    switch (waitstate) {
                        case 0:
                            updateAnimate();
                            waitstate = -1;
                            break;
                        case 1:
                            if (waitvalue == BasicActivity.selectedCar.getStates().getStates(BitwiseStates.isAutostartActive)) {
                                updateAnimate();
                                waitstate = -1;
                            }
                            break;
                        case 2:
                            if (waitvalue == BasicActivity.selectedCar.getStates().getStates(BitwiseStates.isMobileAppLock)) {
                                updateAnimate();
                                waitstate = -1;
                            }
                            break;
                        case 3:
                            if (waitvalue == BasicActivity.selectedCar.getStates().getStates(BitwiseStates.isGuard)) {
                                updateAnimate();
                                waitstate = -1;
                            }
                            break;
                        case 4:
                            if (waitvalue == BasicActivity.selectedCar.getStates().getStates(BitwiseStates.isService)) {
                                updateAnimate();
                                waitstate = -1;
                            }
                            break;
                        case 5:
                            if (waitvalue == BasicActivity.selectedCar.getStates().getStates(BitwiseStates.isSiren)) {
                                // When the expected siren state is off, any sound still playing
                                // from PlaySoundHandler is stopped as the command completes.
                                if (!waitvalue) {
                                    if (PlaySoundHandler.getInstance() != null)
                                        PlaySoundHandler.getInstance().stopSound();
                                }
                                updateAnimate();
                                waitstate = -1;
                            }
                            break;
                    }
                }
            }

            // The main view is stopped first, then given one of six animation files chosen by
            // doors, siren and ignition. For example, doors closed with siren on and ignition off
            // gives closedoorsiren.json, and doors open without siren gives smokedooropen.json
            // whatever the ignition.
            LottieAnimationView mainCarView = getActivity().findViewById(R.id.maincarview3);
            if (mainCarView != null) {
                mainCarView.cancelAnimation();
                mainCarView.clearAnimation();
                mainCarView.postInvalidate();
                if (BasicActivity.selectedCar.getStates().getStates(BitwiseStates.isDoors)) {
                    if (BasicActivity.selectedCar.getStates().getStates(BitwiseStates.isSiren)) {
                        if (BasicActivity.selectedCar.getStates().getStates(BitwiseStates.isIgn)) {
                            // Loading a file and rewinding happen only when the choice changed;
                            // the cached name in currentcarstate prevents reloading the same file.
                            if (!currentcarstate.equalsIgnoreCase("opendoorsirensmoke.json")) {
                                mainCarView.setAnimation("opendoorsirensmoke.json");
                                mainCarView.setProgress(0f);
                                currentcarstate = "opendoorsirensmoke.json";
                            }
                        } else {
                            if (!currentcarstate.equalsIgnoreCase("opendoorsiren.json")) {
                                mainCarView.setAnimation("opendoorsiren.json");
                                mainCarView.setProgress(0f);
                                currentcarstate = "opendoorsiren.json";
                            }
                        }
                    } else {
                        if (!currentcarstate.equalsIgnoreCase("smokedooropen.json")) {
                            mainCarView.setAnimation("smokedooropen.json");
                            mainCarView.setProgress(0f);
                            currentcarstate = "smokedooropen.json";
                        }
                    }
                } else {
                    if (BasicActivity.selectedCar.getStates().getStates(BitwiseStates.isSiren)) {
                        if (BasicActivity.selectedCar.getStates().getStates(BitwiseStates.isIgn)) {
                            if (!currentcarstate.equalsIgnoreCase("closedoorsirensmoke.json")) {
                                mainCarView.setAnimation("closedoorsirensmoke.json");
                                mainCarView.setProgress(0f);
                                currentcarstate = "closedoorsirensmoke.json";
                            }
                        } else {
                            if (!currentcarstate.equalsIgnoreCase("closedoorsiren.json")) {
                                mainCarView.setAnimation("closedoorsiren.json");
                                mainCarView.setProgress(0f);
                                currentcarstate = "closedoorsiren.json";
                            }
                        }
                    } else {
                        if (!currentcarstate.equalsIgnoreCase("smokeclosedoor.json")) {
                            mainCarView.setAnimation("smokeclosedoor.json");
                            mainCarView.setProgress(0f);
                            currentcarstate = "smokeclosedoor.json";
                        }
                    }
                }

                // Playback runs while ignition, autostart or siren is active, checked in that
                // order; with none of them the view is rewound to frame 0.
                if (BasicActivity.selectedCar.getStates().getStates(BitwiseStates.isIgn)) {
                    if (!mainCarView.isAnimating()) {
                        mainCarView.playAnimation();
                    }
                } else {
                    if (BasicActivity.selectedCar.getStates().getStates(BitwiseStates.isAutostartActive)) {
                        if (!mainCarView.isAnimating()) {
                            mainCarView.playAnimation();
                        }
                    } else {
                        if (BasicActivity.selectedCar.getStates().getStates(BitwiseStates.isSiren)) {
                            if (!mainCarView.isAnimating()) {
                                mainCarView.playAnimation();
                            }
                        } else {
                            if (mainCarView.isAnimating()) {
                                mainCarView.cancelAnimation();
                                mainCarView.setProgress(0f);
                                mainCarView.cancelAnimation();
                            }
                        }
                    }
                }
                // The console panel updates its own buttons from the same car object.
                ConsoleButtons panelconsole = getActivity().findViewById(R.id.consoleButtospanel);
                if (panelconsole != null) {
                    panelconsole.updateStates(BasicActivity.selectedCar);
                }
            }
        }


    }

    /**
     * Stops and rewinds the waiting indicator, and swaps its animation only when getanimationId
     * gives a different file. It never starts playback; the command methods call playAnimation
     * themselves.
     */
    public void updateAnimate() {
        if (carsendwaitingcommand2.isAnimating()) {
            carsendwaitingcommand2.cancelAnimation();
            carsendwaitingcommand2.setProgress(0f);
        }
        String animationId = getanimationId();
            if (!currentanimation.equalsIgnoreCase(animationId)) {
                carsendwaitingcommand2.setAnimation(animationId);
                currentanimation = animationId;
            }
    }

    /**
     * Picks the indicator colour by priority: alarm first, then service, then guard, and
     * noguardellipses.json when none is set.
     */
    public String getanimationId(){
        if (BasicActivity.selectedCar.getStates().getStates(BitwiseStates.isAlarm)) return "redellipses.json";
        else if (BasicActivity.selectedCar.getStates().getStates(BitwiseStates.isService)) return "yellowellipses.json";
        else if (BasicActivity.selectedCar.getStates().getStates(BitwiseStates.isGuard)) return "greenellipses.json";
        return "noguardellipses.json";
    }

    /**
     * Toggles autostart. A demo car cancels any pending demo timer, so only the latest demo
     * command fires, and after 10 seconds passes the autostart flag to setStates and broadcasts
     * ON_CAR_EVENT with the car's object_id. A real car gets a start command asking for the
     * opposite of the current flag.
     */
    private void startStopEngine() {
        if (BasicActivity.selectedCar.getIsDemo()) {
            if (demoTimer != null) demoTimer.cancel();
            demoTimer = new Timer();
            // The TimerTask runs on the Timer's own thread, not the main thread; the broadcast is
            // how the change reaches the UI.
            demoTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    BasicActivity.selectedCar.getStates().setStates(BitwiseStates.isAutostartActive);
                    StaticHelper.SendBroadcastMessage(EventsCodes.ON_CAR_EVENT, BasicActivity.selectedCar.object_id);
                }
            }, 10000);
        } else {
            BasicActivity.selectedCar.SendCommand(EventsCodes.ON_CAR_CMD_START,
                    !BasicActivity.selectedCar.getStates().getStates(BitwiseStates.isAutostartActive));
        }
        // The expected state is the opposite of the current autostart flag. refreshView
        // compares against it to decide when to stop the waiting indicator.
        waitvalue = !BasicActivity.selectedCar.getStates().getStates(BitwiseStates.isAutostartActive);
        // Code 1 selects the autostart case in refreshView's waiting switch.
        waitstate = 1;

        // Resetting before playing starts the indicator from frame 0 with the colour of the
        // current state.
        updateAnimate();
        carsendwaitingcommand2.playAnimation();
        sendingmessageinfotext.setText("Команда отправлена");
    }

    /**
     * Same flow as startStopEngine for the engine lock: a demo timer on isMobileAppLock or an
     * ON_CAR_CMDENGINE command with the inverted flag, then waiting code 2.
     */
    private void lockUnlockEngine() {
        if (BasicActivity.selectedCar.getIsDemo()) {
            if (demoTimer != null) demoTimer.cancel();
            demoTimer = new Timer();
            demoTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    BasicActivity.selectedCar.getStates().setStates(BitwiseStates.isMobileAppLock);
                    StaticHelper.SendBroadcastMessage(EventsCodes.ON_CAR_EVENT, BasicActivity.selectedCar.object_id);
                }
            }, 10000);
        } else BasicActivity.selectedCar.SendCommand(EventsCodes.ON_CAR_CMDENGINE,
                !BasicActivity.selectedCar.getStates().getStates(BitwiseStates.isMobileAppLock));
        // Read in the same call as the command, before a demo timer could fire, so it holds the
        // opposite of the flag as it was when the button was pressed.
        waitvalue = !BasicActivity.selectedCar.getStates().getStates(BitwiseStates.isMobileAppLock);
        waitstate = 2;
        updateAnimate();
        carsendwaitingcommand2.playAnimation();
        sendingmessageinfotext.setText("Команда отправлена");
    }

    /**
     * Same flow for guard mode: a demo timer on isGuard or an ON_CAR_CMD_GUARD command with the
     * inverted flag, then waiting code 3.
     */
    private void enableDisableGuard() {
        if (BasicActivity.selectedCar.getIsDemo()) {
            if (demoTimer != null) demoTimer.cancel();
            demoTimer = new Timer();
            demoTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    BasicActivity.selectedCar.getStates().setStates(BitwiseStates.isGuard);
                    StaticHelper.SendBroadcastMessage(EventsCodes.ON_CAR_EVENT, BasicActivity.selectedCar.object_id);
                }
            }, 10000);
        } else {
            BasicActivity.selectedCar.SendCommand(EventsCodes.ON_CAR_CMD_GUARD,
                    !BasicActivity.selectedCar.getStates().getStates(BitwiseStates.isGuard));
        }

        waitvalue = !BasicActivity.selectedCar.getStates().getStates(BitwiseStates.isGuard);
        waitstate = 3;
        updateAnimate();
        carsendwaitingcommand2.playAnimation();
        sendingmessageinfotext.setText("Команда отправлена");
    }

    /**
     * Same flow for service mode: a demo timer on isService or an ON_CAR_CMD_SERVICE command with
     * the inverted flag, then waiting code 4.
     */
    private void enableDisableService() {
        if (BasicActivity.selectedCar.getIsDemo()) {
            if (demoTimer != null) demoTimer.cancel();
            demoTimer = new Timer();
            demoTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    BasicActivity.selectedCar.getStates().setStates(BitwiseStates.isService);
                    StaticHelper.SendBroadcastMessage(EventsCodes.ON_CAR_EVENT, BasicActivity.selectedCar.object_id);
                }
            }, 10000);
        } else {
            BasicActivity.selectedCar.SendCommand(EventsCodes.ON_CAR_CMD_SERVICE,
                    !BasicActivity.selectedCar.getStates().getStates(BitwiseStates.isService));
        }
        waitvalue = !BasicActivity.selectedCar.getStates().getStates(BitwiseStates.isService);
        waitstate = 4; // Сервис
        updateAnimate();
        carsendwaitingcommand2.playAnimation();
        sendingmessageinfotext.setText("Команда отправлена");
    }

    /**
     * SOS sets no waiting state, so the waiting indicator is not started. A demo car calls
     * setSosEnabled directly, and only a real car updates the status text.
     */
    private void sendSos() {
        if (BasicActivity.selectedCar.getIsDemo()) {
            BasicActivity.selectedCar.setSosEnabled();
        } else {
            BasicActivity.selectedCar.SendCommand(EventsCodes.ON_CAR_CMD_SOS, true);
            sendingmessageinfotext.setText("Команда отправлена");
        }
    }

    /**
     * The siren command always asks for the siren to be on, while the expected value is the
     * inverse of the current bit. Demo cars never reach here, because onCompleteAnimation handles
     * their siren itself.
     */
    private void enableSiren() {
        BasicActivity.selectedCar.SendCommand(EventsCodes.ON_CAR_CMD_SIREN, true);
        waitvalue = !BasicActivity.selectedCar.getStates().getStates(BitwiseStates.isSiren);
        // Code 5 selects the siren case in refreshView, which also stops the sound once the siren
        // is seen as off.
        waitstate = 5;
        updateAnimate();
        carsendwaitingcommand2.playAnimation();
        sendingmessageinfotext.setText("Команда отправлена");
    }

    /**
     * Runs when a console button's progress animation finishes. The button's tag holds the command
     * type. Each type checks its rule first, showing a reason toast when it is denied; with system
     * animations off it asks for confirmation in a dialog, and otherwise it plays a sound and
     * sends at once.
     */
    @Override
    public void onCompleteAnimation(ImageButton button) {
        StaticHelper.commandType type = (StaticHelper.commandType) button.getTag();
        switch (type) {
            case START_STOP_ENGINE:
                // Start/stop is allowed when the car has either autostart or a heater. The denial
                // toast always uses the haveStartStop mask, and the dialog text names autostart
                // when haveStartStop is set, otherwise the heater.
                if (!BasicActivity.selectedCar.getRules().haveStartStop && !BasicActivity.selectedCar.getRules().haveWebasto){
                    showToastWithReason(Rules.haveStartStop.getValue());
                }else if (isAnimationDisabled)
                    StaticHelper.createanotify_double("Внимание", "Отправить команду на " + (BasicActivity.selectedCar.getRules().haveStartStop ? (BasicActivity.selectedCar.getStates().getStates(BitwiseStates.isAutostartActive) ? "отключение автозапуска" : "включение автозапуска") : BasicActivity.selectedCar.getRules().haveWebasto ? (BasicActivity.selectedCar.getStates().getStates(BitwiseStates.isAutostartActive) ? "отключение подогрева" : "включение подогрева") : "") + "?", getContext(), "Ок",
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ((AlertDialog) v.getTag()).dismiss();
                                    startStopEngine();
                                }
                            });
                else try {
                    // The start sound plays only when switching autostart on. Any exception from
                    // the sound or the command is swallowed, so a failure leaves the screen
                    // unchanged.
                    if (!BasicActivity.selectedCar.getStates().getStates(BitwiseStates.isAutostartActive))
                        PlaySoundHandler.getInstance(R.raw.start, BasicActivity.selectedCar, BitwiseStates.isAutostartActive, !BasicActivity.selectedCar.getStates().getStates(BitwiseStates.isAutostartActive));
                    startStopEngine();
                } catch (Exception er) {
                }
                break;
            case LOCK_UNLOCK_ENGINE:
                if (!BasicActivity.selectedCar.getRules().changeLockEngine)
                    showToastWithReason(Rules.changeLockEngine.getValue());
                else if (isAnimationDisabled)
                    StaticHelper.createanotify_double("Внимание", "Отправить команду на " + (BasicActivity.selectedCar.getStates().getStates(BitwiseStates.isMobileAppLock) ? "отключение блокировки двигателя" : "включение блокировки двигателя") + "?", getContext(), "Ок",
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ((AlertDialog) v.getTag()).dismiss();
                                    lockUnlockEngine();
                                }
                            });
                else
                    try {
                        // The lock sound is passed the flag to watch and its expected value, the
                        // inverse of the current lock bit.
                        PlaySoundHandler.getInstance(R.raw.guard, BasicActivity.selectedCar, BitwiseStates.isMobileAppLock, !BasicActivity.selectedCar.getStates().getStates(BitwiseStates.isMobileAppLock));
                        lockUnlockEngine();
                    } catch (Exception er) {
                    }
                break;
            case ENABLED_DISABLED_GUARD:
                if (!BasicActivity.selectedCar.getRules().changeGuardAllowed)
                    showToastWithReason(Rules.changeGuardAllowed.getValue());
                else if (isAnimationDisabled)
                    StaticHelper.createanotify_double("Внимание", "Отправить команду на " + (BasicActivity.selectedCar.getStates().getStates(BitwiseStates.isGuard) ? "снятие с охраны" : "постановку под охрану") + "?", getContext(), "Ок",
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ((AlertDialog) v.getTag()).dismiss();
                                    enableDisableGuard();
                                }
                            });
                else
                    try {
                        // The guard command plays the door sound, watching the isGuard bit for its
                        // inverted value.
                        PlaySoundHandler.getInstance(R.raw.door, BasicActivity.selectedCar, BitwiseStates.isGuard, !BasicActivity.selectedCar.getStates().getStates(BitwiseStates.isGuard));
                        enableDisableGuard();
                    } catch (Exception er) {
                    }
                break;
            case ENABLED_DISABLED_SERVICEMODE:
                if (!BasicActivity.selectedCar.getRules().changeService)
                    showToastWithReason(Rules.changeService.getValue());
                else if (isAnimationDisabled)
                    StaticHelper.createanotify_double("Внимание", "Отправить команду на " + (BasicActivity.selectedCar.getStates().getStates(BitwiseStates.isService) ? "отключение сервисного режима" : "включение сервисного режима") + "?", getContext(), "Ок",
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ((AlertDialog) v.getTag()).dismiss();
                                    enableDisableService();
                                }
                            });
                else
                    try {
                        // The service command plays the service sound, watching the isService bit.
                        PlaySoundHandler.getInstance(R.raw.service, BasicActivity.selectedCar, BitwiseStates.isService, !BasicActivity.selectedCar.getStates().getStates(BitwiseStates.isService));
                        enableDisableService();
                    } catch (Exception er) {
                    }
                break;
            case SENDSOS:
                // SOS plays no sound; without animations it asks for confirmation first, and
                // otherwise it sends straight away.
                if (!BasicActivity.selectedCar.getRules().callOperator)
                    showToastWithReason(Rules.callOperator.getValue());
                else if (isAnimationDisabled)
                    StaticHelper.createanotify_double("Внимание", "Отправить команду на экстренную связь с диспетчерским центром?", getContext(), "Ок",
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ((AlertDialog) v.getTag()).dismiss();
                                    sendSos();
                                }
                            });
                else
                    sendSos();
                break;
            case ENABLE_SIREN:
                try {
                    // A demo siren skips the rule check and confirmation: it plays the alarm sound
                    // and, after 10 seconds, passes isSiren to setStates and broadcasts. The
                    // waiting indicator is not started on this path.
                    if (BasicActivity.selectedCar.getIsDemo()) {
                        if (demoTimer != null) demoTimer.cancel();
                        PlaySoundHandler.getInstance(R.raw.caralarm, BasicActivity.selectedCar, BitwiseStates.isSiren, !BasicActivity.selectedCar.getStates().getStates(BitwiseStates.isSiren));
                        demoTimer = new Timer();
                        demoTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                BasicActivity.selectedCar.getStates().setStates(BitwiseStates.isSiren);
                                StaticHelper.SendBroadcastMessage(EventsCodes.ON_CAR_EVENT, BasicActivity.selectedCar.object_id);
                            }
                        }, 10000);
                    } else {
                        // Real cars need the changeSiren rule, then follow the same confirmation
                        // choice as the other commands.
                        if (!BasicActivity.selectedCar.getRules().changeSiren)
                            showToastWithReason(Rules.changeSiren.getValue());
                        else if (isAnimationDisabled)
                            StaticHelper.createanotify_double("Внимание", "Отправить команду на включение звукового сигнала?", getContext(), "Ок",
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            ((AlertDialog) v.getTag()).dismiss();
                                            enableSiren();
                                        }
                                    });
                        else
                            enableSiren();
                    }
                } catch (Exception er) {
                }
                break;
        }
    }

    /**
     * Builds the denial toast from a fixed message plus the Reason of every access map entry whose
     * Mask equals value. For example, two entries with the mask of changeGuardAllowed add two
     * lines.
     */
    private void showToastWithReason(long value) {
        // A null or empty access map leaves only the base message.
        List<JSONObject> accessMap = BasicActivity.selectedCar.getAccessMap();
        String result = "Не разрешено на вашем аккаунте";
        if (accessMap != null && !accessMap.isEmpty()) {
            for (JSONObject object : accessMap) {
                try {
                    // getInt gives an int that is widened to long for the comparison; entries
                    // without Mask or Reason throw JSONException and are skipped.
                    if (object.getInt("Mask") == value) {
                        result += "\n" + object.getString("Reason");
                    }
                } catch (JSONException e) {
                }
            }
        }
        // The toast is shown even when no reason matched.
        StaticHelper.makeToast(result);
    }

    /**
     * Runs as a button's progress animation starts and describes the action about to happen,
     * choosing its wording from the current state bits; it does nothing before onViewCreated has
     * found the status text.
     */
    @Override
    public void onStartAnimation(ImageButton button) {
        if (sendingmessageinfotext != null) {
            StaticHelper.commandType type = (StaticHelper.commandType) button.getTag();
            switch (type) {
                case START_STOP_ENGINE:
                    // For a car with neither autostart nor a heater, the text is set to an empty
                    // string.
                    sendingmessageinfotext.setText((BasicActivity.selectedCar.getRules().haveStartStop ? ("Start - " + (BasicActivity.selectedCar.getStates().getStates(BitwiseStates.isAutostartActive) ? "Отключение автозапуска" : "Включение автозапуска")) : BasicActivity.selectedCar.getRules().haveWebasto ? ("Подогрев " + (BasicActivity.selectedCar.getStates().getStates(BitwiseStates.isAutostartActive) ? "Отключение подогрева" : "Включение подогрева")) : ""));
                    break; // START/STOP
                case LOCK_UNLOCK_ENGINE:
                    sendingmessageinfotext.setText("Блокировка - " + (BasicActivity.selectedCar.getStates().getStates(BitwiseStates.isMobileAppLock) ? "Отключение блокировки двигателя" : "Включение блокировки двигателя"));
                    break; // LOCK_UNLOCK engine
                case ENABLED_DISABLED_GUARD:
                    sendingmessageinfotext.setText("Охрана - " + (BasicActivity.selectedCar.getStates().getStates(BitwiseStates.isGuard) ? "Снятие с охраны" : "Постановка под охрану"));
                    break; // on \ off guard
                case ENABLED_DISABLED_SERVICEMODE:
                    sendingmessageinfotext.setText("Сервис - " + (BasicActivity.selectedCar.getStates().getStates(BitwiseStates.isService) ? "Отключение сервисного режима" : "Включение сервисного режима"));
                    break; // on / off service mode
                case SENDSOS:
                    sendingmessageinfotext.setText("SOS - Экстренная связь с диспетчерским центром"); // sendsos
                    break;
                case ENABLE_SIREN:
                    sendingmessageinfotext.setText("Сирена - Включение звукового сигнала");
                    break;
            }
        }
    }

    /**
     * A cancelled press clears the status text; no command was sent, so waitstate and the
     * indicator are left as they were.
     */
    @Override
    public void onCancelAnimation(ImageButton button) {
        if (sendingmessageinfotext != null) {
            sendingmessageinfotext.setText("");
        }
    }


}
