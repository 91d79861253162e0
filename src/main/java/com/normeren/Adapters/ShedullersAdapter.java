package com.normeren.Adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.normeren.Activity.BasicActivity;
import com.normeren.Models.SheduledItem;
import com.normeren.R;
import com.normeren.components.WeekDaysComponent;

import java.util.ArrayList;

/**
 * Autostart schedule rows: the start time, then the date of a one-time entry or the days of a
 * weekly one, and a delete button. It keeps the car's own list, so removals show at once.
 */
public class ShedullersAdapter extends BaseAdapter {
    ArrayList<SheduledItem> items;

    public ShedullersAdapter(ArrayList<SheduledItem> list) {
        items = list;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (view == null)
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.sheduller_item, viewGroup, false);
        final SheduledItem item = items.get(i);

        // "HH:mm:ss" is shown without the seconds.
        String time = item.time == null ? "" : item.time;
        ((TextView) view.findViewById(R.id.sheduller_time)).setText(time.length() >= 5 ? time.substring(0, 5) : time);

        TextView onceView = view.findViewById(R.id.sheduller_once);
        WeekDaysComponent weekDays = view.findViewById(R.id.sheduller_weekdays);
        // A weeks_days value above 0 marks a weekly entry, as in Car.saveShedullerList.
        if (item.weeks_days > 0) {
            weekDays.setClickabled(false);
            weekDays.setFontSize(14);
            weekDays.setValue(item.weeks_days);
            weekDays.setVisibility(View.VISIBLE);
            onceView.setVisibility(View.GONE);
        } else {
            onceView.setText("Однократно " + item.once);
            onceView.setVisibility(View.VISIBLE);
            weekDays.setVisibility(View.GONE);
        }

        view.findViewById(R.id.sheduller_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BasicActivity.selectedCar.removeSheduller(item);
                notifyDataSetChanged();
            }
        });
        return view;
    }
}
