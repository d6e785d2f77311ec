package com.jalratix.swipe.utils.cardswipe;

import android.content.Context;

import com.jalratix.swipe.core.Manager;
import com.jalratix.swipe.i.OnCardDetailsFoundListener;

/**
 * CardSwipeUtils with the reader's ID and battery. A stop or disconnect marks the device as not
 * connected before the listener hears of it.
 */
public class SmartCardUtils extends CardSwipeUtils {

    public SmartCardUtils(Context context, final OnCardDetailsFoundListener onCardDetailsFoundListener) {
        super(context, new OnCardDetailsFoundListener() {
            @Override
            public void onFoundCardDetails(boolean isSuccess, String cardNumber, String nameOnCard, String expYear, String expMonth) {
                onCardDetailsFoundListener.onFoundCardDetails(isSuccess, cardNumber, nameOnCard, expYear, expMonth);
            }

            @Override
            public void onDeviceConnected(boolean isConnected) {
                if (!isConnected)
                    Manager.getInstance().setDeviceConnected(false);
                onCardDetailsFoundListener.onDeviceConnected(isConnected);
            }

            @Override
            public void onDeviceStarted(boolean isStarted) {
                if (!isStarted)
                    Manager.getInstance().setDeviceConnected(false);
                onCardDetailsFoundListener.onDeviceStarted(isStarted);
            }

            @Override
            public void onEMVCardInserted(boolean isInserted) {
                onCardDetailsFoundListener.onEMVCardInserted(isInserted);
            }
        });
    }

    /**
     * Stores the connected reader's ID as the swipe device of this session.
     */
    public void getVersionID() {
        String deviceID = _handler.getDeviceId();
        Manager.sCardSwipeDeviceID = deviceID;
        Manager.getInstance().setSwapDeviceSerialNumber(deviceID);
        Manager.getInstance().setDeviceConnected(true);
    }

    /**
     * @return the reader's battery percent, 0 or less when unknown
     */
    public int getBatteryStatus() {
        return _handler.getBatteryLevel();
    }
}
