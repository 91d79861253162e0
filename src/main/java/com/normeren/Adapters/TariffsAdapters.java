package com.normeren.Adapters;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.normeren.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Tariff rows from the tariffs request: name and price, with the keys "id", "name", "price" and
 * "months" of Agreement's tariff_id, tariff_name, tariff_price and tariff.months. A tap selects the
 * tariff into selectedTarifId.
 */
public class TariffsAdapters extends BaseAdapter {
    public static int selectedTarifId;
    JSONArray tariffs;

    public TariffsAdapters(JSONArray list) {
        setTariffs(list);
    }

    public void setTariffs(JSONArray list) {
        tariffs = list == null ? new JSONArray() : list;
    }

    @Override
    public int getCount() {
        return tariffs.length();
    }

    @Override
    public Object getItem(int position) {
        return tariffs.optJSONObject(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (view == null)
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.tariff_item, viewGroup, false);
        JSONObject tariff = tariffs.optJSONObject(i);
        if (tariff == null) tariff = new JSONObject();
        final int id = tariff.optInt("id");

        ((TextView) view.findViewById(R.id.tariff_name)).setText(tariff.optString("name"));
        // With price 1200 and months 12 this reads "1200 руб за 12 мес", as in the cabinet.
        ((TextView) view.findViewById(R.id.tariff_price)).setText(tariff.optString("price") + " руб" + (tariff.has("months") ? " за " + tariff.optString("months") + " мес" : ""));
        view.setBackgroundColor(tariff.has("id") && id == selectedTarifId ? Color.parseColor("#FFCFE3F7") : Color.TRANSPARENT);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedTarifId = id;
                notifyDataSetChanged();
            }
        });
        return view;
    }
}
