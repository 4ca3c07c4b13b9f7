/*
 * Lists the names of StateItem entries in state_list_item rows, reusing recycled rows through a
 * StateListViewHolder kept in the view's tag. getItem returns the entry and getItemId the
 * position, so a click position indexes the caller's list directly. The list is held by reference,
 * not copied.
 */
package com.zendevan.drivrrpartner.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zendevan.drivrrpartner.model.StateItem;
import com.taxiecaudor.driver.R;

import java.util.ArrayList;

public class StateListAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater;
	/**
	 * Reassigned on every getView call, so it only refers to the row being bound.
	 */
	private StateListViewHolder holder;
	private ArrayList<StateItem> items;

	public StateListAdapter(Context context, ArrayList<StateItem> items) {
		this.context = context;
		this.items = items;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
	public View getView(int position, View convertView, ViewGroup parent) {
		// The row is inflated only without a recycled view; otherwise the label comes from the
		// stored tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.state_list_item, parent, false);
			holder = new StateListViewHolder();
			holder.label = (TextView) convertView.findViewById(R.id.state_TV);
			convertView.setTag(holder);
		} else {
			holder = (StateListViewHolder) convertView.getTag();
		}
		// Sets the label from the entry at this position each time, so a recycled row never keeps
		// a stale name.
		holder.label.setText(items.get(position).getName());
		notifyDataSetChanged();

		return convertView;
	}

	private class StateListViewHolder {
		TextView label;
	}

}
