/*
 * Wraps a swipe card reader for one OnCardDetailsFoundListener. The constructor builds a
 * SwipeHandler and registers an inner SwipeListener, and the host then calls onStart, onStop and
 * onDestroy to power the reader on, power it off and release it. Reader events come back through
 * that listener. It turns each parsed swipe into card number, name and expiry, and it also passes
 * on started, chip-inserted and lost-connection signals. A test flag shared with checkDevice
 * silences parsing and status reports while the handler's self test runs.
 */
package com.jalratix.swipe.utils.cardswipe;

import android.content.Context;
import android.util.Log;

import com.symevan.MessageHandler;
import com.symevan.SwipeEvent;
import com.symevan.SwipeHandler;
import com.symevan.SwipeListener;
import com.jalratix.swipe.i.OnCardDetailsFoundListener;

public class CardSwipeUtils {

	private MessageHandler _msg;
	protected SwipeHandler _handler;
	private Context mContext;
	private OnCardDetailsFoundListener mOnCardDetailsFoundListener;
	private String mNameOnCard="";
	private String mCardNumber = "";
	private String mExpirationDate = "";
	private String mExpMonth = "";
	private String mExpYear = "";
	
	/**
	 * Set only while _handler.test() runs in checkDevice, so events raised by the test neither
	 * re-check status nor get parsed as a card.
	 */
	private boolean _testFlag = false;
	
	private SwipeListener mSwipeListener = new SwipeListener() {
		
		@Override
		public void onDisconnected(SwipeEvent swipeEvent) {
			toggleConnectStatus();
		}
		
		@Override
		public void onConnected(SwipeEvent swipeEvent) {
			checkDevice();
		}
		
		@Override
		public void onStarted(SwipeEvent swipeEvent) {
			mOnCardDetailsFoundListener.onDeviceStarted(true);
			if (!_testFlag)
			{
				toggleConnectStatus();
			}
		}
		
		@Override
		public void onStopped(SwipeEvent swipeEvent) {
			mOnCardDetailsFoundListener.onDeviceStarted(false);
			
			if (!_testFlag)
			{
				toggleConnectStatus();
			}
		}
		
		@Override
		public void onReadData(SwipeEvent swipeEvent) {
			
			
		}
		
		@Override
		public void onParseData(SwipeEvent swipeEvent) {
			

			Log.v("Swipe", "onParseData");
			
			if (_testFlag) return;

			// Each swipe starts empty, so a bad one never reports the card before it again.
			mNameOnCard = "";
			mCardNumber = "";
			mExpirationDate = "";

			String result = swipeEvent.getValue();
			Log.d("TAG", "data length: " + result.length());
			
			// The event value is space-separated hex bytes. Each one becomes one char and the
			// spaces are then dropped, so "42 31 5E" becomes "B1^". A token that is not hex makes
			// parseInt throw.
			String[] tmps = swipeEvent.getValue().split(" ");
			StringBuffer sbf = new StringBuffer();
			for(String tmp : tmps)
			{
				sbf.append((char)Integer.parseInt(tmp, 16));
				sbf.append(" ");
			}
			String data = sbf.toString().replaceAll(" ","");

			//处理卡号 和 过期日期，有格式要求！
			int idx = data.indexOf("^");
			// Only data that starts with B or b, has a "^" after its first char and holds a "?" is
			// parsed. Example: "B1234^DOE/J^2512?" gives card "1234", name "DOE/J" and expiry
			// "2512", then month "12" and year "2025".
			if (data.toUpperCase().startsWith("B") && idx > 0 && data.indexOf("?") > 0)
			{
				idx = data.indexOf("^");
				String cardNo = data.substring(1, idx);
				String expDate = "";
				int idx1 = data.indexOf("^",idx + 1);
				// The second "^" must leave at least four chars after it, so the fixed four-char
				// expiry substring cannot run past the end.
				if (idx1 > 0 && idx1 < data.length() - 4)
				{
					String name = data.substring(idx + 1, idx1);
					mNameOnCard = name;
					
					expDate = data.substring(idx1 + 1, idx1 + 1 + 4);
				}
				
				mCardNumber = cardNo;
				mExpirationDate = expDate;
				// A track with no second "^" has no expiry date, and no card is reported.
				if (!mExpirationDate.isEmpty())
				{
					mExpMonth = mExpirationDate.substring(2);
					mExpYear = "20" + mExpirationDate.substring(0, 2);
				}
			}
			else if (data.length() > 29)
			{
					
			}
			if(!mCardNumber.isEmpty() && !mExpirationDate.isEmpty())
			{
				Log.v("CardSwipe", "Got Data");
				mOnCardDetailsFoundListener.onFoundCardDetails(true,mCardNumber,mNameOnCard,mExpYear,mExpMonth);
			}
		}
		
		@Override
		public void onICDetected(SwipeEvent swipeEvent) {
			String result = swipeEvent.getValue();
			Log.d("CardSwipe", "onICDetected : "+ result);
			// Any value starting with "36" reports an inserted chip card; every other value, null
			// included, reports false.
			if(result != null && (result.startsWith("36")))
			{
				mOnCardDetailsFoundListener.onEMVCardInserted(true);
			}
			else
			{
				mOnCardDetailsFoundListener.onEMVCardInserted(false);
			}
		}
	};
	
	//初始化读卡器
	private void checkDevice()
	{
		// Runs on a new thread, so the handler calls below, and any listener callbacks they
		// trigger, happen off the caller's thread.
		new Thread(new Runnable() {
			public void run() {
				if (!_handler.isConnected())//判断设备是否已经连接
				{
					toggleConnectStatus();
					return;
				}

				if (_handler.isPowerOn())
				{
					//设备已经Power ON
					toggleConnectStatus();
					return;
				}
				else
				{
					//判断是否是可读卡设备，是则采用_handler.powerOn();打开设备读卡器电源
					if (_handler.isReadable())
					{
						_handler.powerOn();
						_handler.powerOn(10000, 1, (short)0, (short)0x7FFF, 22050);
					}
					else
					{
						_testFlag = true;
						if(_handler.test() && _handler.isReadable())
						{
							_testFlag = false;
							_handler.powerOn();
						}
						else
						{
							_testFlag = false;
						}
					}

					toggleConnectStatus();
				}
			}
		}).start();
	}
	
	private void toggleConnectStatus()
	{
		// Reports only the lost case: not connected, not powered or not readable sends false, and
		// nothing is sent when all three hold.
		if (!_handler.isConnected() || !_handler.isPowerOn() || !_handler.isReadable())
		{
			mOnCardDetailsFoundListener.onDeviceConnected(false);
		}
	}
	
	/**
	 * Builds and registers the handler at once, so onStart, onStop and onDestroy can be called
	 * right after construction.
	 */
	public CardSwipeUtils(Context mContext,OnCardDetailsFoundListener mOnCardDetailsFoundListener) {
		super();
		this.mContext = mContext;
		this.mOnCardDetailsFoundListener = mOnCardDetailsFoundListener;
		init();
	}

	public void init()
	{
		//初始化_handler
		_handler = new SwipeHandler(mContext);
		
		//指定密文输出，注释此行则命令响应后按原始数据输出
		_handler.setReadonly(true);
		
		//注册监听接口
		_handler.addSwipeListener(mSwipeListener);
	}
	
	public void onStart()
	{
		checkDevice();
	}
	
	public void onStop()
	{
		_handler.powerOff();
	}
	
	public void onDestroy()
	{
		_handler.unregisterReceiver();
	}
	
	
}
