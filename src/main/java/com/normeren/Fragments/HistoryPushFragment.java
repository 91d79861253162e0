/*
 * Lists saved push messages read through SqlPushWorking.selectPush(). onViewCreated builds the
 * adapter from one query, and updateView repeats the query on the UI thread and redraws the list.
 */
package com.normeren.Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.normeren.Adapters.HistoryPushAdapter;
import com.normeren.Database.SqlPushWorking;
import com.normeren.R;

public class HistoryPushFragment extends Fragment {

    public static HistoryPushFragment instance = null;
    public static HistoryPushFragment getInstance(){
        if (instance == null)
            instance = new HistoryPushFragment();
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_historypush, container, false);
    }

    /**
     * Null until onViewCreated finds the list view, which keeps updateView from doing anything
     * earlier.
     */
    public HistoryPushAdapter adapter;

    /**
     * Can be called off the UI thread: the full push list is re-read and redrawn on it. Does
     * nothing before the adapter exists, nor while this fragment is detached.
     */
    public synchronized void updateView(){
        if (adapter!=null && getActivity()!=null)
            getActivity().runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            // The whole list is re-read on each update rather than appended to.
                            adapter.setItems(SqlPushWorking.selectPush());
                            adapter.notifyDataSetChanged();
                        }
                    });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        ListView listView = view.findViewById(R.id.historypushlist);
        if (listView != null) {
            adapter = new HistoryPushAdapter(view.getContext(), SqlPushWorking.selectPush());
            listView.setAdapter(adapter);
        }
    }
}
