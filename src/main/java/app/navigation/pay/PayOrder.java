package app.navigation.pay;

/**
 * One product of the VIP centre, from the "orders" of the remote config "pay_config".
 */
public class PayOrder {
    public String id;
    public String name;
    public double amount;
    public boolean selected;
}
