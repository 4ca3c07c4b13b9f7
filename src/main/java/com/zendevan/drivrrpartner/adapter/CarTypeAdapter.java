/*
 * Shows a list of car types in a RecyclerView, drawing each row in one of two looks depending on
 * the item's selected flag. onCreateViewHolder inflates car_type_item through createCarViewHolder,
 * and CarViewHolder caches the row's child views. onBindViewHolder casts the holder back and fills
 * it from the list entry at that position. The adapter keeps the caller's list rather than a copy,
 * so a change to the list or to an item's selected flag appears only once the RecyclerView rebinds
 * that row.
 */
package com.zendevan.drivrrpartner.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.zendevan.drivrrpartner.model.CarType;
import com.taxiecaudor.driver.R;

import java.util.List;

public class CarTypeAdapter extends RecyclerView.Adapter

{
    /**
     * Caller's list, read directly by getItemCount and binding, so it must be non-null for the
     * adapter's whole life.
     */
    private List<CarType> carTypes;
    /**
     * Used for Picasso loads and resource lookups while binding.
     */
    private Context context;

    public CarTypeAdapter(List<CarType> carTypes, Context ctx) {
        this.carTypes = carTypes;
        this.context = ctx;
    }

    @Override
    public int getItemCount() {
        return carTypes.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createCarViewHolder(viewGroup, i);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder carViewHolder, int i) {
        // The cast holds because createCarViewHolder is the only place this adapter builds
        // holders.
        bindCarViewHolder((CarViewHolder) carViewHolder, i);
    }

    /**
     * Selected rows get the sedan_grey placeholder on the crircluar_shape background with a white
     * tint; unselected rows get the suv_white placeholder on circular_shape_white with a black
     * tint. getName and getImageUrl are read in both branches.
     */
    public void bindCarViewHolder(CarViewHolder carViewHolder, int i) {
        CarType carType = carTypes.get(i);
        if (carType.selected) {
            Log.d("CarSelect-->", carType.getName());
            carViewHolder.carName.setText(carType.getName());
            // An empty image URL shows the placeholder icon. getImageUrl must not return null, because
            // equals is called on its result.
            if (!carType.getImageUrl().equals("")) {
                Picasso.with(context).load(carType.getImageUrl()).placeholder(R.drawable.sedan_grey).into(carViewHolder.carIcon);
            } else {
                carViewHolder.carIcon.setImageResource(R.drawable.sedan_grey);
            }
            carViewHolder.carLayoutBg.setBackground(context.getResources().getDrawable(R.drawable.crircluar_shape));
            // The filter is set on the ImageView, so it also tints an image that Picasso delivers
            // later, after the network load finishes.
            carViewHolder.carIcon.setColorFilter(Color.parseColor("#ffffff"));
        }else{
            Log.d("CarUnSelect-->", carType.getName());
           carViewHolder.carName.setText(carType.getName());
            if (!carType.getImageUrl().equals("")) {
               Picasso.with(context).load(carType.getImageUrl()).placeholder(R.drawable.suv_white).into(carViewHolder.carIcon);
            } else {
                carViewHolder.carIcon.setImageResource(R.drawable.suv_white);
            }
            carViewHolder.carLayoutBg.setBackground(context.getResources().getDrawable(R.drawable.circular_shape_white));
            carViewHolder.carIcon.setColorFilter(Color.parseColor("#000000"));
        }
        // Set after both branches, so every row's name ends up black whatever its selection state.
        carViewHolder.carName.setTextColor(Color.parseColor("#000000"));
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    /**
     * attachToRoot is false because the RecyclerView attaches the row itself; the view type i is
     * ignored, so all rows share one layout.
     */
    public CarViewHolder createCarViewHolder(ViewGroup viewGroup, int i) {
        View carItemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.car_type_item, viewGroup, false);
        return new CarViewHolder(carItemView);
    }

    public class CarViewHolder extends RecyclerView.ViewHolder {
        public ImageView carIcon;
        public TextView carName;
        public View stripView;
        LinearLayout carLayoutBg;

        /**
         * Views are looked up once per holder so that rebinding never repeats findViewById;
         * stripView is found here but binding never touches it.
         */
        public CarViewHolder(View itemView) {
            super(itemView);

            carIcon = (ImageView) itemView.findViewById(R.id.carIcon_IMGV);
            carName = (TextView) itemView.findViewById(R.id.carName_TV);
            stripView = (View) itemView.findViewById(R.id.strip_View);
            carLayoutBg= (LinearLayout) itemView.findViewById(R.id.car_layout_bg);


        }
    }
}
