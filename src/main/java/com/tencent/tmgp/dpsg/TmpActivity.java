/*
 * onCreate sets a title and layout, blocks the main thread for 500 ms, then finishes the activity.
 */
package com.tencent.tmgp.dpsg;

import android.app.Activity;
import android.os.Bundle;

import com.youngzone.trotk.R;

public class TmpActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.tmpactivitytitle);
		setContentView(R.layout.tmpactivity);
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		finish();
	}

}
