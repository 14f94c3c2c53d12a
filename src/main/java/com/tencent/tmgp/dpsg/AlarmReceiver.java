/*
 * Handles a broadcast by writing a debug log line and showing a fixed long toast; nothing in the
 * intent is read.
 */
package com.tencent.tmgp.dpsg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

public class AlarmReceiver extends BroadcastReceiver {
	
	public void onReceive(Context context, Intent intent) {
		
		Log.d("AnotherAlarmReceiver ", "========sssssssssss============");  
			
		Toast.makeText(context, "你设置的闹钟时间到了", Toast.LENGTH_LONG).show();
		
	}
}
