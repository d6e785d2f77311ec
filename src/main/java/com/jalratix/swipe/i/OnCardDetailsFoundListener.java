/*
 * Callbacks that report a card-details result with a success flag, plus device connection, device
 * start and chip-card insertion states.
 */
package com.jalratix.swipe.i;

public interface OnCardDetailsFoundListener {

    public void onFoundCardDetails(boolean isSuccess, String cardNumber, String nameOnCard, String expYear, String expMonth);

    public void onDeviceConnected(boolean isConnected);

    public void onDeviceStarted(boolean isStarted);

    public void onEMVCardInserted(boolean isInserted);
}
