/*
 * Starts a card 150 pixels below its place and fully transparent, then after 100 ms fades and
 * slides it up over 300 ms.
 */
package com.jalratix.swipe.views.animation;

import android.support.v7.widget.CardView;

public class ViewAnimation {
    public static void animateCardDownToTopEnter(final CardView cardView){
        cardView.animate().cancel();
        cardView.setTranslationY(150);
        cardView.setAlpha(0);
        cardView.animate().alpha(1).translationY(0).setDuration(300).setStartDelay(100);
    }
}
