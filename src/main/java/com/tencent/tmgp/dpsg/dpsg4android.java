package com.tencent.tmgp.dpsg;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.cocos2dx.lib.Cocos2dxHelper;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.UUID;

/**
 * The launcher: hands itself to the engine helper and sends any uncaught Java exception to
 * CrashHandler. The engine's view and native game are not in this repository.
 */
public class dpsg4android extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Cocos2dxHelper.init(this);

		// A relaunch keeps the handler already installed, so one crash is reported once.
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		if (!(previous instanceof CrashReporter))
			Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(getApplicationContext(), previous));
	}

	static class CrashReporter implements Thread.UncaughtExceptionHandler {
		private final Context context;
		private final Thread.UncaughtExceptionHandler previous;

		CrashReporter(Context context, Thread.UncaughtExceptionHandler previous) {
			this.context = context;
			this.previous = previous;
		}

		public void uncaughtException(Thread thread, Throwable ex) {
			StringWriter trace = new StringWriter();
			ex.printStackTrace(new PrintWriter(trace));
			Intent intent = new Intent(context, CrashHandler.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// A Java crash has no native dump.
			intent.putExtra("dumppath", "");
			intent.putExtra("UUID", UUID.randomUUID().toString());
			intent.putExtra("JAVAStackTrace", trace.toString());
			context.startActivity(intent);
			if (previous != null)
				previous.uncaughtException(thread, ex);
		}
	}
}
