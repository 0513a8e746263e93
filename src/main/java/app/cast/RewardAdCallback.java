/*
 * Callback for reward flows: onResult carries the outcome and onNotice a plain message.
 */
package app.cast;

public abstract class RewardAdCallback<T> {
    public abstract void onResult(T t);
    public abstract void onNotice(String message);
}
