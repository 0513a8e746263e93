/*
 * Shows the PayOrder products in a RecyclerView. setOrders copies the given orders into the
 * adapter's own list and redraws, each bind fills a row from one order, and a tap passes that
 * order to the listener. The check mark only shows the order's selected flag at bind time, so it
 * moves only after selected changes and the rows are bound again.
 */
package app.navigation.pay;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bratebex.castscreen.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the VIP products: name, price and whether it is selected. Tapping a row hands its
 * order to the listener.
 */
public class OrderAdapter extends RecyclerView.Adapter<OrderAdapter.Holder> {
    public final OnOrderSelectedListener listener;
    public final List<PayOrder> orders = new ArrayList<>();

    public OrderAdapter(OnOrderSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * The items are copied into the adapter's list, so later changes to the caller's list are not
     * seen until setOrders runs again; the PayOrder objects themselves are shared.
     */
    public void setOrders(List<PayOrder> orders) {
        this.orders.clear();
        this.orders.addAll(orders);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pay_order, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        PayOrder order = orders.get(position);
        holder.name.setText(order.name);
        // The amount goes in as String.valueOf of a double, e.g. 9.9 shows as 9.9 and 10 as 10.0.
        holder.price.setText(holder.itemView.getContext().getString(R.string.pay_amount_format, String.valueOf(order.amount)));
        holder.check.setChecked(order.selected);
        holder.itemView.setOnClickListener(v -> listener.onOrderSelected(order));
    }

    @Override
    public int getItemCount() {
        return orders.size();
    }

    public static class Holder extends RecyclerView.ViewHolder {
        public final TextView name;
        public final TextView price;
        public final CompoundButton check;

        public Holder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.order_name);
            price = itemView.findViewById(R.id.order_price);
            check = itemView.findViewById(R.id.order_check);
        }
    }

    public interface OnOrderSelectedListener {
        void onOrderSelected(PayOrder order);
    }
}
