/*
 * Turns a broadcast with one specific action into a status bar notification. Its text comes from
 * the "two" extra, and tapping it opens dpsg4android as a launcher start. Broadcasts with any
 * other action are only logged. m_Num counts handled broadcasts and serves as both the
 * notification id and the PendingIntent request code.
 */
package com.tencent.tmgp.dpsg;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.youngzone.trotk.R;

public class PushMessageReceiver extends BroadcastReceiver {
	
	private final String TAG = "dpsgpush";
	/**
	 * Incremented before use, so the first notification gets id 1; the count lasts only as long as
	 * this receiver instance.
	 */
	private int       m_Num = 0;
	public void onReceive(Context context, Intent intent) {
		
		Log.d("AnotherAlarmReceiver ", "========sssssssssss============");  
		
		String action = intent.getAction();
		if ("com.wangcheng.dpsg.ALAMERNOTIFICATION_OPENED".equals(action)) {
			m_Num++;
			String content_text = intent.getStringExtra("two");
			
			Log.d("AnotherAlarmReceiver ", "========sssssssssss=======11111=====" + content_text + "\n" + m_Num);  
				
			Log.d("NotificationService", "------NotificationService---time:  " + System.currentTimeMillis());
		
			NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);		
		
			Notification lNotification = new Notification(R.drawable.icon, content_text,System.currentTimeMillis());	
		
			// Plain assignment replaces any other flags. AUTO_CANCEL removes the notification when
			// it is tapped.
			lNotification.flags = Notification.FLAG_AUTO_CANCEL;
			// Sound
			lNotification.defaults = Notification.DEFAULT_SOUND;
			
			Intent notificationIntent = new Intent(context, dpsg4android.class);  
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			notificationIntent.setAction(Intent.ACTION_MAIN);

			notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);			   
			// A distinct request code per count keeps the PendingIntents apart;
			// FLAG_UPDATE_CURRENT makes a reused code take this intent's contents.
			PendingIntent contentIntent = PendingIntent.getActivity(context, m_Num, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);  
			lNotification.setLatestEventInfo(context, context.getString(R.string.app_name), content_text, contentIntent);
			notificationManager.notify(m_Num, lNotification);  		
		  }

		}
}
