package com.jalratix.swipe.i;

/**
 * Card-reader callbacks: one call with the card details, and one call per state change.
 */
public interface OnCardDetailsFoundListener {

    public void onFoundCardDetails(boolean isStoredCard, String cardNumber, String cardValidDate, String cardHolderName, String cardDigit);

    public void onDeviceConnected(boolean isConnected);

    public void onDeviceStarted(boolean isStarted);

    public void onEMVCardInserted(boolean isInserted);
}
