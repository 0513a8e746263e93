package lib.module.base.ad;

/**
 * Stand-in for the ad SDK's callback: one flag per answer (loaded, allowed, rewarded or shown).
 */
public interface AdLoadListener {
    void onAdLoaded(boolean loaded);
}
