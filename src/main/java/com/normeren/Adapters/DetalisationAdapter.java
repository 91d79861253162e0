/*
 * Backs a list widget with balance history entries, using one detalisation_item row per entry to
 * show time, a day label, balance before, amount and balance after, plus the comment. history
 * starts null, so setValue must be called before the widget asks for a count. Binding the last row
 * requests an earlier time window through BasicActivity.selectedCar, and requestedEnd ensures that
 * each end timestamp is requested only once.
 */
package com.normeren.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.normeren.Activity.BasicActivity;
import com.normeren.Models.BalanceHistoryItem;
import com.normeren.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class DetalisationAdapter extends BaseAdapter {
    ArrayList<BalanceHistoryItem> history;
    /**
     * End timestamp, in seconds, of the last older-history request; -1 means no request has been
     * made yet.
     */
    long requestedEnd = -1;
    /**
     * Both formats are shared by every instance and built with the default locale when the class
     * loads. The time is shown with dots as separators, and the date as the day with the short
     * month name below it.
     */
    static SimpleDateFormat formatTime = new SimpleDateFormat("HH.mm.ss", Locale.getDefault());
    static SimpleDateFormat formatDate = new SimpleDateFormat("dd\nLLL", Locale.getDefault());

    public void setValue(ArrayList<BalanceHistoryItem> datalist){
        //clear and copy array list
        if (history != null) {
            history.clear();
            history = null;
        }
        // This is a shallow copy, so later changes to the caller's list don't reach the adapter,
        // but the item objects themselves are shared.
        history = (ArrayList<BalanceHistoryItem>)datalist.clone();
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
    public View getView(int position, View view, ViewGroup viewGroup) {
        BalanceHistoryItem item = history.get(position);
        LayoutInflater layoutInflater = (LayoutInflater)viewGroup.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout layout = (LinearLayout)layoutInflater.inflate(R.layout.detalisation_item, null);
        TextView time = layout.findViewById(R.id.detail_time);
        TextView datetxt = layout.findViewById(R.id.detail_datefield);
        // action_unix is in seconds.
        Date dateitem = new Date(item.action_unix * 1000);
        // Row 0 keeps the day label at the layout's default visibility, because each row is
        // freshly inflated.
        if (position > 0) {
            BalanceHistoryItem previtem = history.get(position - 1);
            Date dateprev = new Date(previtem.action_unix * 1000);
            // the date label is shown only when the calendar day changes
            if (dateprev.getYear() == dateitem.getYear() && dateprev.getMonth() == dateitem.getMonth()
                    && dateprev.getDate() == dateitem.getDate()) {
                datetxt.setVisibility(View.GONE);
            }
            else {
                datetxt.setVisibility(View.VISIBLE);
            }
        }
        time.setText(formatTime.format(dateitem));
        datetxt.setText(formatDate.format(dateitem));

        ((TextView)layout.findViewById(R.id.detail_balance_before)).setText(String.format("%.2f", item.money_before));
        ((TextView)layout.findViewById(R.id.detail_sumoperation)).setText(String.format("%.2f", item.money_added));
        ((TextView)layout.findViewById(R.id.detail_sumafter)).setText(String.format("%.2f", item.money_after));
        ((TextView)layout.findViewById(R.id.detalisation_text)).setText(item.comment);

        // Binding the last row asks once for older entries. The window ends at that row's timestamp and
        // starts 860000 seconds earlier; for example, 1000000 gives a start of 140000.
        if (position >= history.size() - 1 && history.get(history.size() - 1).action_unix != requestedEnd){
            Long start_date = history.get(history.size() - 1).action_unix - 860000;
            Long end_date = history.get(history.size() - 1).action_unix;
            requestedEnd = end_date;
            // This call only starts the request; the rows change only when setValue receives a new
            // list. Until the last timestamp differs from requestedEnd, binding the last row again
            // sends nothing.
            BasicActivity.selectedCar.callDetalisationBalanceInfo(start_date, end_date);
        }
        return layout;
    }
}
