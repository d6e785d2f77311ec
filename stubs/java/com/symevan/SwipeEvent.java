// Stand-in for the audio-jack card reader SDK: one reader event and its value.
package com.symevan;

public class SwipeEvent {
    private final String mValue;

    public SwipeEvent(String value) {
        mValue = value;
    }

    public String getValue() {
        return mValue;
    }
}
