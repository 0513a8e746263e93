/*
 * Base RecyclerView adapter that binds a list of items through the abstract convert method. It
 * adds an optional header row, shown only while the list is empty, and an optional footer row
 * after the items. getItemCount and getItemViewType work out the row layout from the data size and
 * from whether a header or footer is configured. onCreateViewHolder inflates the matching view,
 * and onBindViewHolder wires clicks before calling convert and the bind callback. The attached
 * RecyclerView, kept by the attach and detach callbacks, is needed to turn a clicked view into its
 * current adapter position.
 */
package app.cast;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class AppListAdapter<T> extends RecyclerView.Adapter<AppListViewHolder> {
    /**
     * Set while attached and cleared on detach; while it is null a click skips the listener,
     * though onItemClicked still runs.
     */
    public RecyclerView recyclerView;
    public final int TYPE_NORMAL = 1;
    public final int TYPE_HEADER = 0;
    public final int TYPE_FOOTER = 2;

    public OnItemClickListener onItemClickListener;

    public OnItemLongClickListener onItemLongClickListener;

    public Context context;

    public List<T> data;
    public int layoutResId;

    public LayoutInflater inflater;

    /**
     * A header is enabled by either this view or headerLayoutRes; when both are set,
     * onCreateViewHolder uses the view.
     */
    public View headerView;

    public int headerLayoutRes;

    /**
     * The footer follows the same rule as the header: either field enables it, and the view wins
     * when both are set.
     */
    public View footerView;

    public int footerLayoutRes;

    public OnItemBindCallback onItemBindCallback;

    public AppListAdapter(Context context, List<T> data, int layoutResId) {
        this.context = context;
        // A null list is replaced by an empty ArrayList, so the constructor never leaves data
        // null.
        this.data = data == null ? new ArrayList<>() : data;
        this.layoutResId = layoutResId;
        this.inflater = LayoutInflater.from(this.context);
    }

    /**
     * notifyItemInserted runs before the size check, so the very first item gets both an insert
     * notice and a full refresh.
     */
    public void add(T t) {
        data.add(t);
        notifyItemInserted(data.size() - 1);
        notifyWhenSizeEquals(1);
    }

    /**
     * Falls back to a full refresh only when the data size equals size. The header shows only
     * while the list is empty, so add passes 1 (the first item replaces the header) and remove
     * passes 0 (the header comes back).
     */
    public final void notifyWhenSizeEquals(int size) {
        int count = this.data == null ? 0 : data.size();
        if (count == size) {
            notifyDataSetChanged();
        }
    }

    public abstract void convert(AppListViewHolder holder, T item, int position);

    /**
     * Returns null rather than throwing for a negative or past-the-end position, including on an
     * empty list.
     */
    public T getItem(int position) {
        if (data != null && !data.isEmpty() && this.data.size() > position && position >= 0) {
            return data.get(position);
        }
        return null;
    }

    public Context getContext() {
        return this.context;
    }

    public List<T> getData() {
        return this.data;
    }

    /**
     * Counts rows, not items: three items with a footer give 4, an empty list with a header gives
     * 1, and an empty list without a header gives 0 even when a footer is set.
     */
    public int getItemCount() {
        if (this.data != null && !this.data.isEmpty()) {
            int footerCount = hasFooter() ? 1 : 0;
            return this.data.size() + footerCount;
        }
        else {
            return hasHeader() ? 1 : 0;
        }
    }

    /**
     * With five items and a footer, position 5 is the footer and positions 0 to 4 are normal rows;
     * the header type wins only while the list is empty.
     */
    public int getItemViewType(int position) {
        if (hasHeader() && this.data.isEmpty()) {
            return TYPE_HEADER;
        }
        else {
            return hasFooter() && getItemCount() - 1 == position ? TYPE_FOOTER : TYPE_NORMAL;
        }
    }

    public boolean hasHeader() {
        return this.headerLayoutRes != 0 || this.headerView != null;
    }

    public boolean hasFooter() {
        return this.footerLayoutRes != 0 || this.footerView != null;
    }

    public void onBindViewHolder(final AppListViewHolder holder, final int position) {
        if (getItemViewType(position) == TYPE_HEADER) {
            return;
        }

        if (getItemViewType(position) == TYPE_FOOTER) {
            return;
        }

        // The listener is set again on every bind. It asks the RecyclerView for the view's current
        // adapter position, which can differ from the bind-time position that onItemClicked
        // receives.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (getItemClickListener(AppListAdapter.this) != null && v != null && getRecyclerView(AppListAdapter.this) != null) {
                    int adapterPosition = getRecyclerView(AppListAdapter.this).getChildAdapterPosition(v);
                    getItemClickListener(AppListAdapter.this).onItemClick(getRecyclerView(AppListAdapter.this), holder, adapterPosition);
                }

                onItemClicked(getRecyclerView(AppListAdapter.this), holder, position);
            }
        });
        // Installed only if a long-click listener exists at bind time; it returns true, consuming
        // the event, only when it could call that listener.
        if (this.onItemLongClickListener != null) {
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) {
                    if (getItemLongClickListenerOf(AppListAdapter.this) != null && v != null && getRecyclerView(AppListAdapter.this) != null) {

                        int adapterPosition = getRecyclerView(AppListAdapter.this).getChildAdapterPosition(v);
                        getItemLongClickListenerOf(AppListAdapter.this).onItemLongClick(getRecyclerView(AppListAdapter.this), holder.itemView, adapterPosition);
                        return true;
                    }
                    else {
                        return false;
                    }
                }
            });
        }


        // Header and footer rows returned above, so position indexes data directly here; the bind
        // callback always runs after convert.
        convert(holder, this.data.get(position), position);
        if (this.onItemBindCallback != null) {
            this.onItemBindCallback.call(holder, position);
        }

    }

    /**
     * Header and footer holders wrap the same configured view each time, while normal rows get a
     * fresh inflation of layoutResId.
     */
    public AppListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;
        switch (viewType) {
            case TYPE_HEADER:
                if (this.headerLayoutRes != 0) {
                    view = this.inflater.inflate(this.headerLayoutRes, parent, false);
                }

                if (this.headerView != null) {
                    view = this.headerView;
                }
                break;
            case TYPE_NORMAL:
                view = this.inflater.inflate(this.layoutResId, parent, false);
                break;
            case TYPE_FOOTER:
                if (this.footerLayoutRes != 0) {
                    view = this.inflater.inflate(this.footerLayoutRes, parent, false);
                }

                if (this.footerView != null) {
                    view = this.footerView;
                }
        }

        return AppListViewHolder.create(this.context, view);
    }

    /**
     * Removes only the first element equal to t, as found by indexOf; an item not in the list
     * changes nothing and sends no notification.
     */
    public void remove(T t) {
        int index = this.data.indexOf(t);
        if (index != -1) {
            data.remove(index);
            notifyItemRemoved(index);
            notifyWhenSizeEquals(0);
        }

    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        this.recyclerView = null;
    }

    public interface OnItemClickListener {
        void onItemClick(RecyclerView recyclerView, AppListViewHolder viewHolder, int position);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClick(RecyclerView recyclerView, View itemView, int position);
    }

    public interface OnItemBindCallback {
        void call(AppListViewHolder viewHolder, int position);
    }

    /**
     * Empty hook for subclasses, called on every normal-row click after the listener, with the
     * position captured at bind time.
     */
    public void onItemClicked(RecyclerView recyclerView, AppListViewHolder viewHolder, int position) {

    }
    /**
     * The listeners read these at event time, so a listener replaced after binding is still the
     * one called.
     */
    public static RecyclerView getRecyclerView(AppListAdapter<?> adapter) {
        return adapter.recyclerView;
    }
    public static OnItemClickListener getItemClickListener(AppListAdapter<?> adapter) {
        return adapter.onItemClickListener;
    }
    public static OnItemLongClickListener getItemLongClickListenerOf(AppListAdapter<?> adapter) {
        return adapter.onItemLongClickListener;
    }
}
