/*
 * Adapts a list of AgreementKts records to a RecyclerView, with each carlist_item_kts row showing
 * a car's brand-series and registration number. Rows bind from whatever list carList holds at the
 * time, and onCreateViewHolder swaps that list for the current user's car list. Row taps pass the
 * adapter position to an optional OnKtsCarClickListener.
 */
package com.normeren.Adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.normeren.Models.kts.AgreementKts;
import com.normeren.NormeRenApp;
import com.normeren.R;

import java.util.ArrayList;
import java.util.List;

public class CabinetKtsCarListAdapter extends RecyclerView.Adapter<CabinetKtsCarListAdapter.CabinetFragmentKtsViewHolder> {

    private List<AgreementKts> carList = new ArrayList<>();
    private OnKtsCarClickListener onKtsCarClickListener;

    public CabinetKtsCarListAdapter (List<AgreementKts> agreementKtsList) {
        carList = agreementKtsList;
    }

    public List<AgreementKts> getCarList() {
        return carList;
    }

    public void setOnCarClickListener (OnKtsCarClickListener listener) {
        onKtsCarClickListener = listener;
    }

    /**
     * The list is held by reference, not copied, and notifyDataSetChanged rebinds every visible
     * row.
     */
    public void setCarList (List<AgreementKts> list) {
        carList = list;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public CabinetFragmentKtsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Each holder creation replaces the current list with NormeRenApp.currentUser.carListKts. A
        // list passed to the constructor or setCarList is used only until the next holder is
        // created; after that, rows bind from that user list.
        carList = NormeRenApp.currentUser.carListKts;
        return new CabinetFragmentKtsViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.carlist_item_kts, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull CabinetFragmentKtsViewHolder holder, int position) {
        // Both texts come from the same entry, so position must stay within whichever list carList
        // holds when the bind runs.
        holder.textViewCarName.setText(carList.get(position).car_brand_serie);
        holder.textViewCarNumber.setText(carList.get(position).car_reg_num);
    }

    @Override
    public int getItemCount() {
        return carList.size();
    }

    /**
     * Callback for row taps; it receives the tapped row's adapter position.
     */
    public interface OnKtsCarClickListener {
        void onCarClick(int position);
    }

    class CabinetFragmentKtsViewHolder extends RecyclerView.ViewHolder {

        private final TextView textViewCarName;
        private final TextView textViewCarNumber;

        public CabinetFragmentKtsViewHolder(View itemView) {
            super(itemView);
            textViewCarName = itemView.findViewById(R.id.carlistItemKtsCarName);
            textViewCarNumber = itemView.findViewById(R.id.carlistItemKtsCarNumber);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Taps are ignored when no listener is set. getAdapterPosition can return
                    // RecyclerView.NO_POSITION (-1) while a row is being removed or has not been
                    // laid out yet, and that value is passed on unchanged.
                    if (onKtsCarClickListener != null) {
                        onKtsCarClickListener.onCarClick(getAdapterPosition());
                    }
                }
            });
        }
    }
}
