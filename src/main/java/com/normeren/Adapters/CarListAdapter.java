/*
 * Adapts Car objects to RecyclerView rows from caritemlist, showing model, plate or VIN, an
 * optional agreement number, speed, battery reading and status icons decoded from each car's
 * ObjectState flags. getInstance hands out one shared instance, so its car list and click listener
 * are common to every screen that uses it. setCarList swaps the list and redraws, onBindViewHolder
 * reads the current list and the signed-in user's role from BasicActivity.currentUser, and taps
 * report the row's adapter position to an optional OnCarClickListener.
 */
package com.normeren.Adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.normeren.Activity.BasicActivity;
import com.normeren.Helpers.StaticHelper;
import com.normeren.Models.BitwiseStates;
import com.normeren.Models.Car;
import com.normeren.Models.ObjectState;
import com.normeren.R;

import java.util.ArrayList;
import java.util.List;

public class CarListAdapter extends RecyclerView.Adapter<CarListAdapter.CarListViewHolder> {

    private List<Car> carList = new ArrayList<Car>();

    /**
     * Created on the first getInstance call and kept in this static field afterwards.
     */
    private static CarListAdapter instance;

    public static CarListAdapter getInstance() {
        if (instance == null) {
            instance = new CarListAdapter();
        }
        return instance;
    }

    public List<Car> getCarList() {
        return carList;
    }

    /**
     * The list is held by reference, and notifyDataSetChanged rebinds every visible row.
     */
    public void setCarList(List<Car> carList) {
        this.carList = carList;
        notifyDataSetChanged();
    }

    @Override
    public CarListViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new CarListViewHolder(
                LayoutInflater.from(parent.getContext()).inflate(R.layout.caritemlist,
                        parent, false)
        );
    }

    @Override
    public void onBindViewHolder(CarListViewHolder holder, int position) {
        Car car = carList.get(position);
        holder.carmark.setText(car.model);

        // The plate number is preferred and the VIN is the fallback. When both are null or empty,
        // the text is cleared, so a recycled row shows no other car's number.
        if (car.gos_number != null && car.gos_number.length() > 0) {
            holder.cargosnumorvin.setText(car.gos_number);
        } else if (car.vin != null && car.vin.length() > 0) {
            holder.cargosnumorvin.setText(car.vin);
        } else {
            holder.cargosnumorvin.setText("");
        }

        // The agreement number is shown only for users whose role_id is not 0, and only when
        // deal_number is non-empty; otherwise a recycled row hides it again.
        holder.carLeasingAgrNum.setVisibility(View.GONE);
        if (BasicActivity.currentUser.role_id != 0) {
            if (car.deal_number != null && car.deal_number.length() > 0) {
                holder.carLeasingAgrNum.setVisibility(View.VISIBLE);
                holder.carLeasingAgrNum.setText("Договор " + car.deal_number);
            }
        }

        // A car reported without a state is shown as an empty one: speed 0 and every flag clear.
        ObjectState objectState = car.getStates();
        if (objectState == null) {
            objectState = new ObjectState();
        }
        holder.speedlabelset.setText(String.valueOf(objectState.speed));

        // Each status view is null-checked because findViewById returns null when the inflated
        // layout lacks that id, which makes these indicators optional in caritemlist.
        if (holder.lockenginestate != null) {
            // A set flag shows the icon at full opacity and a clear flag dims it to 20%. Ignition
            // and parking follow the same rule.
            if (objectState.getStates(BitwiseStates.isMobileAppLock)) {
                holder.lockenginestate.setAlpha(1f);
            } else {
                holder.lockenginestate.setAlpha(0.2f);
            }
        }

        if (holder.ignstate != null) {
            if (objectState.getStates(BitwiseStates.isIgn)) {
                holder.ignstate.setAlpha(1f);
            } else {
                holder.ignstate.setAlpha(0.2f);
            }
        }

        if (holder.doorcarstate != null) {
            // With the doors flag clear the closed-car image is shown; with it set, the open-door
            // image.
            if (!objectState.getStates(BitwiseStates.isDoors)) {
                holder.doorcarstate.setImageResource(R.drawable.caropenclose_enabled);
            } else {
                holder.doorcarstate.setImageResource(R.drawable.caropendoor_enabled);
            }
        }

        if (holder.accumcarstate != null) {
            // The board value is drawn as text onto the battery icon by
            // StaticHelper.drawPowerText, and the result is set as a bitmap.
            holder.accumcarstate.setImageBitmap(StaticHelper.drawPowerText(String.valueOf(objectState.board), R.drawable.buttery_icon, 0.0105f));
        }

        if (holder.parkcarstate != null) {
            if (objectState.getStates(BitwiseStates.isPark)) {
                holder.parkcarstate.setAlpha(1f);
            } else {
                holder.parkcarstate.setAlpha(0.2f);
            }
        }

        if (holder.guardstate != null) {
            // The guard flag chooses between the armed and unarmed images, so it changes the image
            // instead of the opacity.
            if (objectState.getStates(BitwiseStates.isGuard)) {
                holder.guardstate.setImageResource(R.drawable.carguard_enabled);
            } else {
                holder.guardstate.setImageResource(R.drawable.carguard_open_enabled);
            }
        }

        // Alarm takes priority over service, so a car with both flags gets the alert background.
        // Every branch sets a background, which means a recycled row never keeps the previous
        // car's colour.
        if (objectState.getStates(BitwiseStates.isAlarmExist)) {
           holder.bglayerset.setBackgroundResource(R.drawable.backgroundcaritemlist_alert);
        } else if (objectState.getStates(BitwiseStates.isService)) {
            holder.bglayerset.setBackgroundResource(R.drawable.backgroundcaritemlist_service);
        } else {
            holder.bglayerset.setBackgroundResource(R.drawable.backgroundcaritemlist);
        }
    }

    @Override
    public int getItemCount() {
        return carList.size();
    }

    /**
     * Every row view is looked up once per holder, so later binds don't search the view tree
     * again.
     */
    public class CarListViewHolder extends RecyclerView.ViewHolder {

        private final TextView carmark;
        private final TextView cargosnumorvin;
        private final TextView carLeasingAgrNum;
        private final ImageView guardstate;
        private final ImageView doorcarstate;
        private final ImageView parkcarstate;
        private final ImageView ignstate;
        private final TextView speedlabelset;
        private final ImageView accumcarstate;
        private final ImageView lockenginestate;
        private final LinearLayout bglayerset;

        public CarListViewHolder(View itemView) {
            super(itemView);
            carmark = itemView.findViewById(R.id.carmark);
            cargosnumorvin = itemView.findViewById(R.id.cargosnumorvin);
            carLeasingAgrNum = itemView.findViewById(R.id.carLeasingAgrNum);
            guardstate = itemView.findViewById(R.id.guardstate);
            doorcarstate = itemView.findViewById(R.id.doorcarstate);
            parkcarstate = itemView.findViewById(R.id.parkcarstate);
            ignstate = itemView.findViewById(R.id.ignstate);
            speedlabelset = itemView.findViewById(R.id.speedlabelset);
            accumcarstate = itemView.findViewById(R.id.accumcarstate);
            lockenginestate = itemView.findViewById(R.id.lockenginestate);
            bglayerset = itemView.findViewById(R.id.bglayerset);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Taps are dropped when no listener is set, and the reported position may be
                    // RecyclerView.NO_POSITION while the row is being removed.
                    if (onCarClickListener != null) {
                        onCarClickListener.onCarClick(getAdapterPosition());
                    }
                }
            });
        }
    }

    /**
     * Because the adapter instance is shared, setting a listener replaces the one any earlier
     * screen set.
     */
    private OnCarClickListener onCarClickListener;

    public interface OnCarClickListener {
        void onCarClick(int position);
    }

    public void setOnCarClickListener(OnCarClickListener onCarClickListener) {
        this.onCarClickListener = onCarClickListener;
    }
}
