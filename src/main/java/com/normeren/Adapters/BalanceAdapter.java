/*
 * Backs a list widget with monthly balance rows: for each BalanceItem it inflates a balance_layer
 * view, turns the item's year-month text into a month-name-and-year label, and shows income,
 * outcome and closing balance with two decimals. The list is held by reference, so the caller's
 * later changes appear on the next redraw.
 */
package com.normeren.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.normeren.Models.BalanceItem;
import com.normeren.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class BalanceAdapter extends BaseAdapter {
    ArrayList<BalanceItem> items;

    public BalanceAdapter (ArrayList<BalanceItem> list){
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
        // A new layout is inflated on every call; the view passed in for reuse is ignored.
        LayoutInflater layoutInflater = (LayoutInflater)viewGroup.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout layout = (LinearLayout)layoutInflater.inflate(R.layout.balance_layer, null);
        try {
            BalanceItem item = items.get(i);
            SimpleDateFormat formatDate = new SimpleDateFormat("yyyy-MM-dd");
            // item.date is expected in yyyy-MM form, and appending day 01 makes it a full
            // parseable date. A parse failure jumps to the catch, which leaves the row's views as
            // the layout defines them.
            Date date = formatDate.parse(item.date + "-01");
            // LLLL gives the standalone month name, and the line break puts the year beneath it.
            SimpleDateFormat mounthFormat = new SimpleDateFormat("LLLL\nyyyy");
            TextView dateView = layout.findViewById(R.id.balance_date);
            dateView.setText(mounthFormat.format(date));
            ((TextView)layout.findViewById(R.id.balance_money_in)).setText(String.format("%.2f", item.income));
            ((TextView)layout.findViewById(R.id.balance_money_out)).setText(String.format("%.2f", item.outcome));
            ((TextView)layout.findViewById(R.id.balance_money_end)).setText(String.format("%.2f", item.balance));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return layout;
    }
}
