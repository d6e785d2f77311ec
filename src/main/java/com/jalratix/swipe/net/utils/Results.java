package com.jalratix.swipe.net.utils;

/**
 * @see Results
 * Callback interface that returns the message and the status of a transaction.
 */

public interface Results {

    /**
     * @param obj
     * @param status
     * @see commonly called function to return the status of the Transaction
     */
    public abstract void onResult(String obj, boolean status);

}
