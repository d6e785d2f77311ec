/*
 * A single callback that hands back a boolean when an OK action is clicked.
 */
package com.jalratix.swipe.i;

/*************************************************
 * 
 * Interface OnClickNotifier
 * 
 *************************************************/
public interface OnClickNotifier {
    void onClickOk(boolean isTrue);
}
