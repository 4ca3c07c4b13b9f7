/*
 * Lists the names of CountryItem entries in state_list_item rows, reusing recycled rows through a
 * StateViewHolder kept in the view's tag. getItem returns the entry itself and getItemId returns
 * the position, so a clicked position maps straight back to the backing list.
 */
package com.zendevan.drivrrpartner.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zendevan.drivrrpartner.model.CountryItem;
import com.taxiecaudor.driver.R;

import java.util.ArrayList;

public class StateAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater;
	/**
	 * Reassigned on every getView call, so it only refers to the row being bound.
	 */
	private StateViewHolder holder;
	private ArrayList<CountryItem> states;

	public StateAdapter(Context context, ArrayList<CountryItem> states) {
		this.context = context;
		this.states = states;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	@Override
	public int getCount() {
		return states.size();
	}
	@Override
	public Object getItem(int position) {
		return states.get(position);
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The row is inflated and its label looked up only when no recycled view is supplied.
		if(convertView==null)
		{
			convertView=inflater.inflate(R.layout.state_list_item, parent,false);
			holder=new StateViewHolder();
			holder.label=(TextView)convertView.findViewById(R.id.state_TV);
     		convertView.setTag(holder);
		}
		else
		{
			holder=(StateViewHolder)convertView.getTag();
		}
		// Reads getName from the entry at this position on every bind, so recycled rows show the
		// current entry's name.
		holder.label.setText(states.get(position).getName());
		notifyDataSetChanged();
		
		return convertView;
	}
	private class StateViewHolder {
      TextView label;
   }

}
