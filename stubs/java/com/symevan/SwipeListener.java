// Stand-in for the audio-jack card reader SDK: the reader's event callbacks.
package com.symevan;

public interface SwipeListener {
    void onConnected(SwipeEvent swipeEvent);
    void onDisconnected(SwipeEvent swipeEvent);
    void onStarted(SwipeEvent swipeEvent);
    void onStopped(SwipeEvent swipeEvent);
    void onReadData(SwipeEvent swipeEvent);
    void onParseData(SwipeEvent swipeEvent);
    void onICDetected(SwipeEvent swipeEvent);
}
