package com.jalratix.swipe.i;

public interface PaynowClickedListener {

	/**
	 * The customer's number arrives as "code:number", and the flag chooses QR scan (true) or
	 * amount entry (false).
	 */
	public void onSelectForPay(String mobileNumber, boolean isQRCodeScan);
}
