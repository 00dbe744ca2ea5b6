/*
 * Inspects incoming SMS broadcasts and re-broadcasts their text within the app. A message that
 * mentions the app's marker word also yields a four-digit pin on a dedicated action. Every
 * non-null message body is sent on a generic action. Both broadcasts are limited to this app's
 * package.
 */
package com.zalrebex.bipmeapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.AppLogger;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmsListener extends BroadcastReceiver {

	private SharedPreferences preferences;

    @Override
    public void onReceive(Context context, Intent intent) {

         if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {
             Bundle bundle = intent.getExtras();           
             SmsMessage[] msgs = null;
             String msg_from;
             if (bundle != null){
                 try{
                     // The pdus extra holds one byte array per message part. Each part is decoded
                     // and handled on its own, so a single part can produce its own pin and
                     // generic broadcasts.
                     Object[] pdus = (Object[]) bundle.get("pdus");
                     msgs = new SmsMessage[pdus.length];            
                     for(int i=0; i<msgs.length; i++){
                         msgs[i] = SmsMessage.createFromPdu((byte[])pdus[i]);                
                         msg_from = msgs[i].getOriginatingAddress();
                         String msgBody = msgs[i].getMessageBody();
                         // Extract the 4-digit verification pin from the app's SMS
                         if (msgBody != null && msgBody.toLowerCase().contains("bipme")) {
                        	 // The word boundaries accept a standalone group of exactly four
                        	 // digits. In "code 1234." it finds 1234, while "12345" gives no
                        	 // match. Only the first such group is used.
                        	 Pattern pattern = Pattern.compile("\\b\\d{4}\\b");
                             Matcher matcher = pattern.matcher(msgBody);
                      		 if (matcher.find()) {
                      			 // Taking four characters from the match start gives the same text
                      			 // as the match itself.
                      			 String pinCode = msgBody.substring(matcher.start(), matcher.start() + 4);
 								Intent pinIntent = new Intent("com.zalrebex.bipmeapp.pin_from_sms_receiver");
 								pinIntent.setPackage(context.getPackageName());
 								pinIntent.putExtra(AppConstants.pinCodeFromSmsExtra, pinCode);
 								context.sendBroadcast(pinIntent);
                      		 }
                         }
                         if (msgBody != null) {
 							Intent smsIntent = new Intent("com.zalrebex.bipmeapp.generic_sms_receiver");
 							smsIntent.setPackage(context.getPackageName());
 							smsIntent.putExtra("com.zalrebex.bipmeapp.generic_sms_text", msgBody);
 							context.sendBroadcast(smsIntent);
                         }
                    }                    
                 }catch(Exception e){
                	 // Any failure, such as a missing pdus extra, is logged and ends processing of
                	 // the remaining parts.
                	 AppLogger.error(SmsListener.class.getSimpleName(), "SMS not read: " + e, e);
               }
            }
         }
     } 
}
