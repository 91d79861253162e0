/*
 * Displays a vehicle's state history as list rows, one for each point where its flag set changed.
 * setItems keeps only the points whose state differs from the next one, sorts them and refreshes.
 * getView then compares each point's state bitmask with that of the following entry. It adds a
 * line for each flag that switched on or off, plus alarm-cause and ev/ev2 event lines, and hides
 * rows that end up empty. Times are shifted into a zone chosen in SharedPrefs when one is set, and
 * setItems (when 15 or fewer rows remain) and binding of the last row both ask
 * BasicActivity.selectedCar.CallHistory for the period before the last row's gmt.
 */
package com.normeren.Adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.normeren.Activity.BasicActivity;
import com.normeren.Database.SharedPrefs;
import com.normeren.Models.BitwiseStates;
import com.normeren.Models.ObjectState;
import com.normeren.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class HistoryPointsAdapter extends BaseAdapter {
    ArrayList<ObjectState> pointList;
    Context parent_context;
    /**
     * Edge of the square icon in viewState, 4% of the display height; on a 2000 px tall display it
     * is 80 px.
     */
    int height;
    int height_date = 0;
    /**
     * Static, so every instance of this adapter formats through the same three objects, all in the
     * default zone.
     */
    static SimpleDateFormat formatTime = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
    static SimpleDateFormat formatMonth = new SimpleDateFormat("LLL", Locale.getDefault());
    static SimpleDateFormat formatDate = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
    /**
     * Seconds subtracted from the last row's gmt to form the start of each CallHistory window; gmt
     * is in seconds, as getView multiplies it by 1000 for Date.
     */
    long call_time_plus = 86000L;


    /**
     * The given list is kept as is, without the state-change filter that only setItems applies.
     */
    public HistoryPointsAdapter(Context parent_context, ArrayList<ObjectState> pointList) {
        this.pointList = pointList;
        this.parent_context = parent_context;
        height = (int) (parent_context.getResources().getDisplayMetrics().heightPixels * 0.04f);
        height_date = (int) (parent_context.getResources().getDisplayMetrics().heightPixels * 0.05f);
    }

    /**
     * The input must be non-empty, since the first step reads its last element. Trace for states
     * [A, A, B, B]: index 3 is kept first, index 2 matches it and is skipped, index 1 differs from
     * index 2 and is kept, index 0 matches index 1 and is skipped, leaving indexes 3 and 1 before
     * sorting.
     */
    public void setItems(ArrayList<ObjectState> pointLists) {
        // keep only the points where the state differs from the following one
        ObjectState lastOb = pointLists.get(pointLists.size() - 1);
        ArrayList<ObjectState> filtered = new ArrayList<>();
        filtered.add(lastOb);

        for (int i = pointLists.size() - 2; i >= 0; i--) {
            ObjectState ob = pointLists.get(i);
            if (ob.state != lastOb.state) {
                filtered.add(ob);
            }
            // lastOb follows the neighbour just examined, not the last kept point, so each point
            // is compared with the one directly after it in the input.
            lastOb = ob;
        }
        // The order comes from ObjectState's own comparison, and the filtered list replaces the
        // old one instead of being merged into it.
        Collections.sort(filtered);
        pointList = filtered;
        notifyDataSetChanged();
        // When the state-change filter leaves 15 or fewer rows, the preceding period is requested.
        if (pointList.size() <= 15) {
            // The window ends one second before the last row's gmt, so that point is not requested
            // again; with gmt 1000000 it covers 914000 to 999999.
            BasicActivity.selectedCar.CallHistory(pointList.get(pointList.size() - 1).gmt - call_time_plus, pointList.get(pointList.size() - 1).gmt - 1l);
        }
    }

    @Override
    public int getCount() {
        return pointList.size();
    }

    @Override
    public Object getItem(int position) {
        return pointList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Builds an icon-and-text row in code instead of from a layout: a height-by-height icon, text
     * padded 20 px to its right, both centred vertically.
     */
    private View viewState(int iconResource, String textRes, Context context) {
        LinearLayout returnValue = new LinearLayout(context);
        returnValue.setPadding(10, 10, 0, 10);
        returnValue.setOrientation(LinearLayout.HORIZONTAL);
        ImageView imgView = new ImageView(returnValue.getContext());
        imgView.setImageResource(iconResource);
        imgView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imgView.setLayoutParams(new ViewGroup.LayoutParams(height, height));

        returnValue.addView(imgView);

        TextView textView = new TextView(returnValue.getContext());
        textView.setPadding(20, 0, 0, 0);
        textView.setText(textRes);

        returnValue.addView(textView);

        returnValue.setGravity(Gravity.CENTER_VERTICAL);

        return returnValue;
    }

    /**
     * Each id lookup is null-checked, so a layout without one of these views just leaves that part
     * unset; the line is inflated with no parent and attached by the caller through addView.
     */
    public View eventLine(int iconResource, String textRes, String timeE, int color, LayoutInflater inflater) {
        LinearLayout returnValue = (LinearLayout) inflater.inflate(R.layout.history_item_line_child, null);

        TextView textView = returnValue.findViewById(R.id.messagetext1);
        if (textView != null) {
            textView.setText(textRes);
        }
        TextView timeView = returnValue.findViewById(R.id.timeevent);
        if (timeView != null) {
            timeView.setText(timeE);
        }
        ImageView imgView = returnValue.findViewById(R.id.imageiconstate);
        if (imgView != null) {
            imgView.setImageResource(iconResource);
        }
        return returnValue;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A fresh row is inflated on every call and the recycled view argument is not reused, so
        // the children added below always start from an empty container.
        LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout rowView = (LinearLayout) inflater.inflate(R.layout.history_items_line, null);
        LinearLayout childs = rowView.findViewById(R.id.childsitemsline);
        Date curDate = null;
        try {
            childs.setOrientation(LinearLayout.VERTICAL);
            // An empty list returns the bare row before pointList.get would throw.
            if (pointList.size() <= 0) {
                return rowView;
            }
            ObjectState objectState = pointList.get(position);

            // offset added to the point time: the chosen time zone minus the default zone's offset at
            // that time, which the formatter adds back (summer time included); none for the default
            int localOffset;
            // The override needs both the default-zone flag off and a stored zone index; the index
            // read below falls back to 1.
            if (!SharedPrefs.read("timeZoneIsDefault", true) && SharedPrefs.read("timeZone", -1) != -1) {
                // Reads subSequence(4, 10).substring(0, 3), the sign and two digits, as whole
                // hours. With "+03" and a default offset of 2 h: 3*3600000 - 7200000 = 3600000
                // ms. A malformed entry throws and is caught below.
                localOffset = Integer.parseInt((parent.getContext().getResources().getStringArray(R.array.timeZones))[SharedPrefs.read("timeZone", 1)].subSequence(4, 10).toString().substring(0, 3)) * 3600 * 1000 - TimeZone.getDefault().getOffset(objectState.gmt * 1000L);
            } else {
                localOffset = 0;
            }
            // The shifted Date is formatted in the default zone, so time, month and day show the
            // chosen zone's wall clock.
            curDate = new Date(objectState.gmt * 1000L + localOffset);
            String time = formatTime.format(curDate);
            String month = formatMonth.format(curDate);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(curDate);
            // The day comes from a default-zone Calendar over the same shifted instant, so it
            // agrees with the month label.
            String day = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
            // Later checks overwrite earlier ones, so isAlarm beats isService, and isService beats
            // isMobileAppLock.
            int color = 0;
            if (CheckBit(pointList.get(position).state, BitwiseStates.isMobileAppLock.getMask())) {
                color = Color.parseColor("#F7F5F5");
            }
            if (CheckBit(pointList.get(position).state, BitwiseStates.isService.getMask())) {
                color = Color.parseColor("#fcf9ac");
            }
            if (CheckBit(pointList.get(position).state, BitwiseStates.isAlarm.getMask())) {
                color = Color.parseColor("#fea4a4");
            }

            // The next entry is the baseline for every flag comparison; the last row has none, so
            // its baseline is 0 and every bit set in it counts as switched on.
            long state = 0;
            if (position < pointList.size() - 1) {
                state = pointList.get(position + 1).state;
            }

            // Each pair of checks gives at most one line per flag: set here and clear in the next
            // point gives the first text, clear here and set there gives the second, and an
            // unchanged flag adds nothing. With isGuard set here and clear next, one guard line is
            // added with this row's time.
            if (CheckBit(pointList.get(position).state, BitwiseStates.isGuard.getMask()) && !(CheckBit(state, BitwiseStates.isGuard.getMask()))) {
                childs.addView(eventLine(R.drawable.is_guard_true, "Постановка в охрану", time, color, inflater));
            } else if (!CheckBit(pointList.get(position).state, BitwiseStates.isGuard.getMask()) && CheckBit(state, BitwiseStates.isGuard.getMask())) {
                childs.addView(eventLine(R.drawable.is_guard_open_true, "Снятие с охраны", time, color, inflater));
            }

            if (CheckBit(pointList.get(position).state, BitwiseStates.isPark.getMask()) && !(CheckBit(state, BitwiseStates.isPark.getMask()))) {
                childs.addView(eventLine(R.drawable.is_parking_true, "Паркинг", time, color, inflater));
            } else if (!CheckBit(pointList.get(position).state, BitwiseStates.isPark.getMask()) && CheckBit(state, BitwiseStates.isPark.getMask())) {
                childs.addView(eventLine(R.drawable.move_icon, "Начало движения", time, color, inflater));
            }

            if (CheckBit(pointList.get(position).state, BitwiseStates.isService.getMask()) && !(CheckBit(state, BitwiseStates.isService.getMask()))) {
                childs.addView(eventLine(R.drawable.is_service_true, "Включен сервисный режим", time, color, inflater));
            } else if (!CheckBit(pointList.get(position).state, BitwiseStates.isService.getMask()) && CheckBit(state, BitwiseStates.isService.getMask())) {
                childs.addView(eventLine(R.drawable.is_service_false, "Выключен сервисный режим", time, color, inflater));
            }

            if (CheckBit(pointList.get(position).state, BitwiseStates.isAutostartActive.getMask()) && !(CheckBit(state, BitwiseStates.isAutostartActive.getMask()))) {
                childs.addView(eventLine(R.drawable.webasto_light, "Включен автозапуск", time, color, inflater));
            } else if (!CheckBit(pointList.get(position).state, BitwiseStates.isAutostartActive.getMask()) && CheckBit(state, BitwiseStates.isAutostartActive.getMask())) {
                childs.addView(eventLine(R.drawable.webasto_dark, "Выключен автозапуск", time, color, inflater));
            }

            if (CheckBit(pointList.get(position).state, BitwiseStates.isDoors.getMask()) && !(CheckBit(state, BitwiseStates.isDoors.getMask()))) {
                childs.addView(eventLine(R.drawable.is_open_door_true, "Двери открыты", time, color, inflater));
            } else if (!CheckBit(pointList.get(position).state, BitwiseStates.isDoors.getMask()) && CheckBit(state, BitwiseStates.isDoors.getMask())) {
                childs.addView(eventLine(R.drawable.is_close_door_true, "Двери закрыты", time, color, inflater));
            }

            if (CheckBit(pointList.get(position).state, BitwiseStates.isBag.getMask()) && !(CheckBit(state, BitwiseStates.isBag.getMask()))) {
                childs.addView(eventLine(R.drawable.is_open_door_true, "Багажник открыт", time, color, inflater));
            } else if (!CheckBit(pointList.get(position).state, BitwiseStates.isBag.getMask()) && CheckBit(state, BitwiseStates.isBag.getMask())) {
                childs.addView(eventLine(R.drawable.is_open_door_false, "Багажник закрыт", time, color, inflater));
            }

            if (CheckBit(pointList.get(position).state, BitwiseStates.isIgn.getMask()) && !(CheckBit(state, BitwiseStates.isIgn.getMask()))) {
                childs.addView(eventLine(R.drawable.is_engine_true, "Включено зажигание", time, color, inflater));
            } else if (!CheckBit(pointList.get(position).state, BitwiseStates.isIgn.getMask()) && CheckBit(state, BitwiseStates.isIgn.getMask())) {
                childs.addView(eventLine(R.drawable.is_engine_false, "Выключено зажигание", time, color, inflater));
            }

            // Priority of the alarm cause: ignition (isIgn), then ev bit 50, then door (isDoors),
            // then ev bit 48 or 31. Otherwise a generic alarm line is shown.
            if (CheckBit(pointList.get(position).state, BitwiseStates.isAlarm.getMask()) && !(CheckBit(state, BitwiseStates.isAlarm.getMask()))) {
                if (CheckBit(pointList.get(position).state, BitwiseStates.isIgn.getMask())) {
                    childs.addView(eventLine(R.drawable.is_alarm_true, "Зажигание в охране", time, color, inflater));
                } else if (CheckBit(pointList.get(position).ev, (1l << 50))) {
                    childs.addView(eventLine(R.drawable.is_alarm_true, "Движение в охране", time, color, inflater));
                } else if (CheckBit(pointList.get(position).state, BitwiseStates.isDoors.getMask())) {
                    childs.addView(eventLine(R.drawable.is_alarm_true, "Открытие двери в охране", time, color, inflater));
                } else {
                    if (CheckBit(pointList.get(position).ev, (1l << 48)) || CheckBit(pointList.get(position).ev, (1l << 31))) {
                        childs.addView(eventLine(R.drawable.is_alarm_true, "Датчик наклона / датчик удара", time, color, inflater));
                    } else {
                        childs.addView(eventLine(R.drawable.is_alarm_true, "Тревожный сигнал", time, color, inflater));
                    }
                }
            } else if (!CheckBit(pointList.get(position).state, BitwiseStates.isAlarm.getMask()) && CheckBit(state, BitwiseStates.isAlarm.getMask())) {
                childs.addView(eventLine(R.drawable.is_alarm_false, "Окончание тревоги", time, color, inflater));
            }

            // From here on, the lines come from this point's own ev2 and ev bits alone, with no
            // comparison to the next point, so a bit set in several points repeats its line in
            // each row.
            color = Color.parseColor("#fea4a4");
            if (CheckBit(pointList.get(position).ev2, 1)) {
                childs.addView(eventLine(R.drawable.is_alarm_true, "Выход из зоны", time, color, inflater));
            }
            if (CheckBit(pointList.get(position).ev2, 2)) {
                childs.addView(eventLine(R.drawable.is_alarm_true, "Вход в зону", time, color, inflater));
            }

            if (CheckBit(pointList.get(position).ev, (1l << 6))) {
                childs.addView(eventLine(R.drawable.is_alarm_true, "Низкое питание", time, color, inflater));
            }

            if (CheckBit(pointList.get(position).ev, (1l << 43))) {
                childs.addView(eventLine(R.drawable.is_alarm_true, "Тревожная кнопка", time, color, inflater));
            }

            // the last row requests the preceding period of history
            if (position >= pointList.size() - 1) {
                // Built from the last list entry, and sent each time the last row is bound, so
                // showing the end of the list again repeats the same request.
                Long sMin = (pointList.get(pointList.size() - 1).gmt - call_time_plus);
                Long sMax = pointList.get(pointList.size() - 1).gmt;
                BasicActivity.selectedCar.CallHistory(sMin, sMax - 1l);
            }

            TextView monthView = rowView.findViewById(R.id.monmarkset);
            if (monthView != null) {
                monthView.setText(month);
            }

            TextView dayView = rowView.findViewById(R.id.daymarkset);
            if (dayView != null) {
                dayView.setText(day);
            }

            // A row that produced no event line is collapsed: its day-marker layer and the row
            // itself are set to GONE, and the month and day texts set above are not shown.
            if (childs.getChildCount() <= 0) {
                if (childs.getChildCount() == 0) {
                    rowView.findViewById(R.id.dayslayervisible).setVisibility(View.GONE);
                    rowView.setVisibility(View.GONE);
                }
                return rowView;
            }

            // The first and last rows keep the layout's default marker. Elsewhere the marker shows
            // only when the previous row's date differs: 23:50 on one day, then 00:10 on the next,
            // give different dd.MM.yyyy strings. The previous row's time is shifted by this row's
            // offset.
            if (position > 0 && position < pointList.size() - 1) {
                Long dateB = pointList.get(position - 1).gmt;

                Date dateBefore = new Date(dateB * 1000L + localOffset);

                if (formatDate.format(dateBefore).equals(formatDate.format(curDate))) {
                    rowView.findViewById(R.id.daymarkroudsw).setVisibility(View.GONE);
                } else {
                    rowView.findViewById(R.id.daymarkroudsw).setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception panic) {
            // Any failure, such as a malformed zone entry, is logged, and the row is returned as
            // built so far.
            panic.printStackTrace();
        }

        return rowView;
    }

    /**
     * True when source and the mask share at least one set bit: source 0b1010 with bit 0b0010
     * gives 2 and true, with bit 0b0101 it gives 0 and false.
     */
    public boolean CheckBit(long source, long bit) {
        if ((source & bit) != 0) {
            return true;
        }
        return false;
    }
}
