/*
 * Fills navigation drawer rows with each DrawerItem's title and an icon picked by row position
 * rather than by item data. getView recycles rows through convertView, with a DrawerViewHolder
 * stored as the view's tag so the child views are looked up once per inflated row. Positions 0 to
 * 4 get fixed icons, and the last position gets the logout icon. Any row between those gets
 * neither an icon nor a tint.
 */
package com.zendevan.drivrrpartner.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.zendevan.drivrrpartner.model.DrawerItem;
import com.taxiecaudor.driver.R;

import java.util.ArrayList;

public class DrawerAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private ArrayList<DrawerItem> items;
	/**
	 * Overwritten on each getView call, so it only refers to the row currently being bound.
	 */
	private DrawerViewHolder holder;
	private Context context;

	public DrawerAdapter(Context context, ArrayList<DrawerItem> items) {
		this.items = items;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context=context;
	}
	@Override
	public int getCount() {
		return items.size();
	}
	@Override
	public Object getItem(int position) {
		return null;
	}
	@Override
	public long getItemId(int position) {
		return 0;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated only when there is no recycled view; otherwise the holder comes
		// back from the tag set here.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.drawer_item, parent, false);
			holder = new DrawerViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.tvMenuItem);
			holder.icon = (ImageView) convertView.findViewById(R.id.ivMenuImage);
			convertView.setTag(holder);
		} else {
			holder = (DrawerViewHolder) convertView.getTag();
		}
		holder.title.setText(items.get(position).getTitle());
        // Branch order matters: with 5 items the last index is 4, which matches the fare branch
        // first, so the logout icon appears only when there are at least 6 items.
        if(position==0){
		Picasso.with(context).load(R.drawable.profile_icon).into(holder.icon);
        }else if(position==1){
        Picasso.with(context).load(R.drawable.history_icon).into(holder.icon);
        }else if(position==2){
        Picasso.with(context).load(R.drawable.setting_icon).into(holder.icon);
        }else if(position==3){
        Picasso.with(context).load(R.drawable.language_icon).into(holder.icon);
        }else if(position==4){
        Picasso.with(context).load(R.drawable.fare_icon).into(holder.icon);
        }else if(position==(items.size()-1)){
        Picasso.with(context).load(R.drawable.logout_icon).into(holder.icon);
        }else{
		// Example: with 8 items, positions 5 and 6 return here, leaving the icon view as it was,
		// untinted by this call.
		return convertView;
		}
		// Tints every icon loaded above black.
		holder.icon.setColorFilter(Color.parseColor("#000000"));
		return convertView;
	}
 class DrawerViewHolder {
	 public TextView title;
	 public ImageView icon;
}
}
