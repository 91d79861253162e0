/*
 * Displays received push messages, each a JSONObject, as list rows grouped under day markers.
 * getView reads the record's name, plate, message, type, balance and timestamps, and builds one
 * text line whose content depends on event_type, with received and sent times. It also cancels the
 * matching system notification through NormeRenApp.notificationManager. The day marker is hidden
 * when the previous record falls on the same date, and setHistory and setItems only swap the list,
 * so a refresh is up to the caller.
 */
package com.normeren.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.normeren.Database.SharedPrefs;
import com.normeren.NormeRenApp;
import com.normeren.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class HistoryPushAdapter extends BaseAdapter {
    ArrayList<JSONObject> history;
    Context context;
    /**
     * Static and shared by every instance; times are formatted in the default zone, with no
     * user-chosen zone applied.
     */
    static SimpleDateFormat formatTime = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
    static SimpleDateFormat formatMonth = new SimpleDateFormat("LLL", Locale.getDefault());
    static SimpleDateFormat formatDate = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());

    public HistoryPushAdapter(Context context, ArrayList<JSONObject> history) {
        this.context = context;
        this.history = history;
    }

    /**
     * Only the reference changes; notifyDataSetChanged is not called here, so the caller must
     * refresh the view, and setItems behaves the same way.
     */
    public void setHistory(ArrayList<JSONObject> history) {
        this.history = history;
    }

    /**
     * The received and sent times get their labels prepended here, and any view missing from the
     * layout is skipped.
     */
    public View eventLine(String textRes, String timeE, String timeS, LayoutInflater inflater) {
        LinearLayout returnValue = (LinearLayout) inflater.inflate(R.layout.push_item_line_child, null);

        TextView textView = returnValue.findViewById(R.id.pushmessage);
        if (textView != null) {
            textView.setText(textRes);
        }

        TextView receivedView = returnValue.findViewById(R.id.push_received_time);
        if (receivedView != null) {
            receivedView.setText("Получено: " + timeE);
        }

        TextView sentView = returnValue.findViewById(R.id.push_sended_time);
        if (sentView != null) {
            sentView.setText("Отправлено: " + timeS);
        }


        return returnValue;
    }

    public void setItems(ArrayList<JSONObject> pointLists) {
        this.history = pointLists;
    }

    @Override
    public int getCount() {
        return history.size();
    }

    @Override
    public Object getItem(int position) {
        return history.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on each call and shares the point-history row layout, including
        // its month, day and day-marker views.
        LinearLayout rowView = (LinearLayout) inflater.inflate(R.layout.history_items_line, null);
        LinearLayout childs = rowView.findViewById(R.id.childsitemsline);


        // Each bind stores View.INVISIBLE under the "visibility" key in SharedPrefs.
        SharedPrefs.write("visibility",View.INVISIBLE);
        JSONObject record = history.get(position);

        if (history.size() > 0) {
            childs.setOrientation(LinearLayout.VERTICAL);

            Date dateBefore = null;
            Date dateReceived = null;
            Date dateSend = null;
            String message = "";
            double balance = 0;
            String car_name = "";
            String gos_n = "";

            int event_type = 0;
            long object_id = 0;
            // fields are read in order; the ones after a missing field keep their defaults
            try {

                car_name = record.getString("car_name");
                object_id = record.getLong("object_id");
                gos_n = record.getString("gos_n");
                message = record.getString("message");
                event_type = record.getInt("event_type");
                // gmt is in seconds and is converted to milliseconds for Date.
                dateReceived = new Date(record.getLong("gmt") * 1000L);

                // The previous record's gmt is read only after the first row; on the first row
                // dateBefore stays null, and the date comparison below also requires position > 0.
                if (position > 0) {
                    dateBefore = new Date(history.get(position - 1).getLong("gmt") * 1000L);
                }
                // balance is stored as a string and parsed here; a value that is not a number
                // throws NumberFormatException, which this catch does not handle.
                balance = Double.valueOf(record.getString("balance"));

                if (position < history.size() - 1) {
                    history.get(position + 1).getLong("state");
                }

                Double.valueOf(record.getString("changed"));
            } catch (JSONException ignore) {
            }

            try {
                // Read on its own so that a record without time_sended keeps its other fields;
                // dateSend then stays null and the sent time shows "-".
                dateSend = new Date(record.getLong("time_sended") * 1000L);
            } catch (Exception exs) {
                exs.printStackTrace();
            }

            String timeReceived = formatTime.format(dateReceived);
            String timeSent="-";
            if (dateSend != null) {
                timeSent = formatTime.format(dateSend);
            }

            String month = formatMonth.format(dateReceived);

            formatDate.format(dateReceived);

            // Type 1 shows the name, plate and message, and type 2 also appends the balance, so
            // message "x" with balance 12.5 ends in "x 12.5". Any other type, including the 0 left
            // when a field is missing, shows a placeholder line.
            switch (event_type) {
                case 1: {
                    childs.addView(eventLine( car_name + " " + gos_n + "\n" + message, timeReceived, timeSent, inflater));
                    break;
                }
                case 2: {
                    childs.addView(eventLine( car_name + " " + gos_n + "\n" + message + " " + balance, timeReceived, timeSent, inflater));
                    break;
                }
                default: {
                    childs.addView(eventLine( "event_type", "0", "0", inflater));
                    break;
                }
            }

            // The notification id is object_id narrowed to int, which keeps the low 32 bits, so
            // 4294967297 becomes 1; a missing object_id leaves 0.
            NormeRenApp.notificationManager.cancel((int) object_id);


            Calendar calendar = Calendar.getInstance();
            calendar.setTime(dateReceived);
            String day = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
            TextView monthView = rowView.findViewById(R.id.monmarkset);
            if (monthView != null) {
                monthView.setText(month);
            }

            TextView dayView = rowView.findViewById(R.id.daymarkset);
            if (dayView != null) {
                dayView.setText(day);
            }

            if (childs.getChildCount() <= 0) {
                if (childs.getChildCount() == 0) {
                    rowView.findViewById(R.id.dayslayervisible).setVisibility(View.GONE);
                    rowView.setVisibility(View.GONE);
                }
                return rowView;
            }

            // The first row keeps the layout's default day-marker visibility.
            if (position > 0) {
                // The day label appears only at the first record of each date in list order,
                // because a record on the same dd.MM.yyyy date as the previous one hides the
                // marker.
                if (formatDate.format(dateBefore).equals(formatDate.format(dateReceived))) {
                    rowView.findViewById(R.id.daymarkroudsw).setVisibility(View.GONE);
                } else {
                    rowView.findViewById(R.id.daymarkroudsw).setVisibility(View.VISIBLE);
                }
            }
        }
        return rowView;
    }
}
