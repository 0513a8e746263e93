package app.navigation.pay;

import java.io.Serializable;

/**
 * One product of the VIP centre, from the "orders" of the remote config "pay_config".
 */
public class PayOrder implements Serializable {
    public String id;
    public String name;
    public double amount;
    public boolean selected;
}
