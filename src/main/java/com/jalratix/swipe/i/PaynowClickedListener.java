package com.jalratix.swipe.i;

public interface PaynowClickedListener {

	/**
	 * The amount arrives as text, so the implementer must parse and validate it.
	 */
	public void onSelectForPay(String amount, boolean isNewMobile);
}
