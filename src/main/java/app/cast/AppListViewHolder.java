/*
 * Holds one list row and caches its child views by id, so repeated lookups while binding skip
 * findViewById; setText returns the holder so calls can be chained.
 */
package app.cast;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.recyclerview.widget.RecyclerView;

public class AppListViewHolder extends RecyclerView.ViewHolder {
    public Context context;

    public SparseArray<View> views;
    public AppListViewHolder(Context context, View itemView) {
        super(itemView);
        this.context = context;
        this.views = new SparseArray<>(8);
    }

    public static AppListViewHolder create(Context context, View itemView) {
        return new AppListViewHolder(context, itemView);
    }

    /**
     * The cast is unchecked: asking for the wrong view type fails with ClassCastException where
     * the result is used. An id that is not found is looked up again on the next call, because a
     * stored null reads as a miss.
     */
    public <T extends  View> T getView(@IdRes int id){
        View view = views.get(id);
        if(view == null){
            view = itemView.findViewById(id);
            views.put(id,view);
        }
        return (T) view;
    }

    public void setOnClickListener(@IdRes int id, View.OnClickListener listener){
        getView(id).setOnClickListener(listener);
    }

    public AppListViewHolder setText(int id, String text) {
        TextView view = getView(id);
        view.setText(text);
        return this;
    }
}
