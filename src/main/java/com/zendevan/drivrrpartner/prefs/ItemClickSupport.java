package com.zendevan.drivrrpartner.prefs;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.taxiecaudor.driver.R;

/**
 * Adds item click and long-click listeners to a RecyclerView; one instance per view, kept in the
 * view's tags.
 */
public class ItemClickSupport {
    private final RecyclerView recyclerView;
    private OnItemClickListener itemClickListener;
    private OnItemLongClickListener itemLongClickListener;

    /**
     * Shared by every child view; the listener field is read at click time.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (itemClickListener != null) {
                RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(view);
                itemClickListener.onItemClick(recyclerView, holder.getAdapterPosition(), view);
            }
        }
    };

    private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View view) {
            if (itemLongClickListener != null) {
                RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(view);
                return itemLongClickListener.onItemLongClick(recyclerView, holder.getAdapterPosition(), view);
            }
            // Returns false so the event is not consumed when no long-click listener is set.
            return false;
        }
    };

    private RecyclerView.OnChildAttachStateChangeListener attachListener
            = new RecyclerView.OnChildAttachStateChangeListener() {
        @Override
        public void onChildViewAttachedToWindow(View view) {
            // Listeners are attached only as child views are attached, so a listener set later
            // reaches only views attached after that.
            if (itemClickListener != null) {
                view.setOnClickListener(clickListener);
            }
            if (itemLongClickListener != null) {
                view.setOnLongClickListener(longClickListener);
            }
        }

        @Override
        public void onChildViewDetachedFromWindow(View view) {

        }

    };

    private ItemClickSupport(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // Stores itself as a tag so get() returns this same instance later.
        this.recyclerView.setTag(R.id.item_click_support, this);
        this.recyclerView.addOnChildAttachStateChangeListener(attachListener);
    }

    /**
     * Creates and tags an instance on first use; later calls return the tagged one.
     */
    public static ItemClickSupport get(RecyclerView view) {
        ItemClickSupport itemClickSupport = (ItemClickSupport) view.getTag(R.id.item_click_support);
        if (itemClickSupport == null) {
            itemClickSupport = new ItemClickSupport(view);
        }
        return itemClickSupport;
    }

    /**
     * Returns this so setter calls can be chained.
     */
    public ItemClickSupport setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
        return this;
    }

    public interface OnItemClickListener {
        /**
         * Callback method to be invoked when an item in this RecyclerView has
         * been clicked.
         *
         * @param recyclerView The RecyclerView where the click happened.
         * @param position     The position of the view in the recyclerView.
         * @param v            The view that was clicked within the recyclerView.
         */
        void onItemClick(RecyclerView recyclerView, int position, View v);
    }

    public interface OnItemLongClickListener {
        /**
         * Callback method to be invoked when an item in this RecyclerView has
         * been clicked and held.
         *
         * @param recyclerView The RecyclerView where the click happened.
         * @param position     The position of the view int the recyclerView.
         * @param v            The view that was clicked and held within the recyclerView.
         * @return true if the callback consumed the long click, false otherwise.
         */
        boolean onItemLongClick(RecyclerView recyclerView, int position, View v);
    }
}
