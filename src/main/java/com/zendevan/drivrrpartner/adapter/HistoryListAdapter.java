/*
 * Adapts one flat list of history items into two kinds of row. A position found in
 * sectionPositions becomes a day header that shows the item's date, and any other position becomes
 * a ride row with name, route and total. Headers are given the pinned view type and are disabled,
 * so only ride rows can be tapped. The item list and the header positions must describe the same
 * positions.
 */
package com.zendevan.drivrrpartner.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zendevan.drivrrpartner.model.HistoryItem;
import com.taxiecaudor.driver.R;

import java.util.ArrayList;
import java.util.TreeSet;

import de.halfbit.pinnedsection.PinnedSectionListView;

/**
 * History rows: a day header at each position of sectionPositions, pinned at the top while its
 * rides scroll under it and not clickable, and a ride row everywhere else.
 */
public class HistoryListAdapter extends BaseAdapter implements PinnedSectionListView.PinnedSectionListAdapter {

    /**
     * These two values are the view types, and they must stay inside 0 to getViewTypeCount() - 1,
     * which here is 0 and 1.
     */
    private static final int RIDE = 0;
    private static final int HEADER = 1;

    private LayoutInflater inflater;
    private ArrayList<HistoryItem> items;
    /**
     * Holds positions into items, not dates. For example, {0, 3} makes rows 0 and 3 headers and
     * rows 1, 2 and 4 onward rides.
     */
    private TreeSet<Integer> sectionPositions;

    public HistoryListAdapter(Context context, ArrayList<HistoryItem> items, TreeSet<Integer> sectionPositions) {
        this.items = items;
        this.sectionPositions = sectionPositions;
        inflater = LayoutInflater.from(context);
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
        // The position serves as the id, so ids are not stable if the list changes.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return sectionPositions.contains(position) ? HEADER : RIDE;
    }

    @Override
    public boolean isItemViewTypePinned(int viewType) {
        return viewType == HEADER;
    }

    @Override
    public boolean isEnabled(int position) {
        // A header returns false here, so a tap on it does nothing.
        return getItemViewType(position) == RIDE;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        HistoryItem item = items.get(position);
        if (getItemViewType(position) == HEADER) {
            // The list only hands back a recycled view of the same type as this position, so a
            // null check is enough before reusing it.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.history_header_item, parent, false);
            }
            ((TextView) convertView.findViewById(R.id.history_date_TV)).setText(item.getDate());
            return convertView;
        }
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.history_list_item, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.history_name_TV)).setText(item.getFirstName() + " " + item.getLastName());
        ((TextView) convertView.findViewById(R.id.history_address_TV)).setText(item.getSourceAddress() + " → " + item.getDestinationAddress());
        ((TextView) convertView.findViewById(R.id.history_total_TV)).setText("$" + item.getTotal());
        return convertView;
    }
}
