package com.jalratix.swipe.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

/**
 * Hands the body of each incoming SMS to the app's own screens, so the OTP screen can read it.
 */
public class SmsReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        for (SmsMessage smsMessage : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
            Intent in = new Intent("SmsMessage.intent.MAIN");
            in.putExtra("get_msg", smsMessage.getMessageBody());
            in.setPackage(context.getPackageName());
            context.sendBroadcast(in);
        }
    }
}
