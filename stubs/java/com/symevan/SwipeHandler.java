// Stand-in for the audio-jack card reader SDK: a headset plug is the reader's connection; a run
// presents a card with swipeCard(track) and sets the plugged reader with setReader(id, battery).
package com.symevan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SwipeHandler {
    private static final List<SwipeHandler> sHandlers = new CopyOnWriteArrayList<SwipeHandler>();
    private static volatile String sDeviceId = "";
    private static volatile int sBatteryLevel = 0;

    private final Context mContext;
    private final List<SwipeListener> mListeners = new CopyOnWriteArrayList<SwipeListener>();
    private volatile boolean mConnected;
    private volatile boolean mPowerOn;
    private boolean mReadonly;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final boolean connected = intent.getIntExtra("state", 0) == 1;
            mConnected = connected;
            if (!connected) {
                mPowerOn = false;
            }
            // Posted, so that listeners added after construction also hear a sticky plug.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    for (SwipeListener l : mListeners) {
                        if (connected) {
                            l.onConnected(new SwipeEvent(""));
                        } else {
                            l.onDisconnected(new SwipeEvent(""));
                        }
                    }
                }
            });
        }
    };

    public SwipeHandler(Context context) {
        mContext = context.getApplicationContext();
        mContext.registerReceiver(mReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        sHandlers.add(this);
    }

    /** Presents a card swipe to every powered-on reader, as hex bytes of the track's ASCII. */
    public static void swipeCard(String track) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < track.length(); i++) {
            sb.append(i == 0 ? "" : " ").append(String.format("%02X", (int) track.charAt(i)));
        }
        for (SwipeHandler h : sHandlers) {
            if (h.mConnected && h.mPowerOn) {
                for (SwipeListener l : h.mListeners) {
                    l.onParseData(new SwipeEvent(sb.toString()));
                }
            }
        }
    }

    /** Sets the ID and battery percent of the plugged reader. */
    public static void setReader(String deviceId, int batteryPercent) {
        sDeviceId = deviceId;
        sBatteryLevel = batteryPercent;
    }

    public void addSwipeListener(SwipeListener listener) {
        mListeners.add(listener);
    }

    public void setReadonly(boolean readonly) {
        mReadonly = readonly;
    }

    public boolean isConnected() {
        return mConnected;
    }

    public boolean isPowerOn() {
        return mPowerOn;
    }

    public boolean isReadable() {
        return mConnected;
    }

    public boolean test() {
        return mConnected;
    }

    public void powerOn() {
        if (mConnected) {
            mPowerOn = true;
            for (SwipeListener l : mListeners) {
                l.onStarted(new SwipeEvent(""));
            }
        }
    }

    public void powerOn(int timeout, int mode, short low, short high, int sampleRate) {
        powerOn();
    }

    public void powerOff() {
        if (mPowerOn) {
            mPowerOn = false;
            for (SwipeListener l : mListeners) {
                l.onStopped(new SwipeEvent(""));
            }
        }
    }

    public String getDeviceId() {
        return mConnected ? sDeviceId : "";
    }

    public int getBatteryLevel() {
        return mConnected ? sBatteryLevel : 0;
    }

    public void unregisterReceiver() {
        sHandlers.remove(this);
        mContext.unregisterReceiver(mReceiver);
    }
}
