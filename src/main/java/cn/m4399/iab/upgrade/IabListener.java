package cn.m4399.iab.upgrade;

/**
 * Listeners of the secure-pay module: its start, a purchase and an upgrade of the module.
 */
public interface IabListener {

    /**
     * One callback per step, each receiving that step's IabResult.
     */
    interface IabStartListener {
        void onIabStarted(IabResult result);
    }

    interface IabPurchaseListener {
        void onPurchaseFinished(IabResult result);
    }

    interface IabUpdateListener {
        void onIabUpdated(IabResult result);
    }
}
