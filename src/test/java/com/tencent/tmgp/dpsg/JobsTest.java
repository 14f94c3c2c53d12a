/*
 * Drives the game's Android entry points under Robolectric and checks what each one passes on: the
 * launcher's crash hook, the crash-report activity, the push and alarm receivers, the intro-video
 * screen and a short-lived activity. The crash-report tests build that activity through a shared
 * helper that lets its background work finish before any assertion runs, then read the resulting
 * zip from the cache folder. The upload test runs an in-memory FTP server whose port, account and
 * path come from the app's own string resources. After each test, the process-wide
 * uncaught-exception handler is put back as it was.
 */
package com.tencent.tmgp.dpsg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.VideoView;

import com.youngzone.trotk.R;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class JobsTest {
	private Application app;
	/**
	 * Holds the default handler from before the test, because launching dpsg4android replaces it
	 * for the whole process and that change would otherwise carry into later tests.
	 */
	private Thread.UncaughtExceptionHandler handler;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		handler = Thread.getDefaultUncaughtExceptionHandler();
	}

	@After
	public void tearDown() {
		Thread.setDefaultUncaughtExceptionHandler(handler);
	}

	/**
	 * The recording handler is installed first, so the launcher wraps it as its previous handler.
	 * The second launch finds a CrashReporter already in place and leaves it, so one crash starts
	 * CrashHandler once and reaches the recording handler once.
	 */
	@Test
	public void startSetsGameFolderAndSendsCrashesToCrashHandler() {
		final Throwable[] handedOn = new Throwable[1];
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread t, Throwable e) {
				handedOn[0] = e;
			}
		});
		Robolectric.buildActivity(dpsg4android.class).setup();
		Robolectric.buildActivity(dpsg4android.class).setup();
		// init stores the files folder with a trailing slash, so file names can be appended
		// directly.
		assertEquals(app.getFilesDir().getAbsolutePath() + "/", Cocos2dxHelper.getRealPath());

		IllegalStateException crash = new IllegalStateException("boom");
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(CrashHandler.class.getName(), started.getComponent().getClassName());
		assertTrue(started.getStringExtra("JAVAStackTrace").contains("IllegalStateException: boom"));
		assertEquals("", started.getStringExtra("dumppath"));
		assertTrue(started.getStringExtra("UUID").length() > 0);
		assertEquals(crash, handedOn[0]);
		// Confirms that only one crash activity was started, which would fail if the second launch
		// had wrapped the handler again.
		assertEquals(null, shadowOf(app).getNextStartedActivity());
	}

	/**
	 * Runs AsyncTask work inline on the calling thread, then idles the main looper so any results
	 * posted back are delivered. After that, the returned activity's zip, deletions and finishing
	 * state can be checked right away.
	 */
	private CrashHandler report(String dumppath, String uuid) {
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
		Intent intent = new Intent(app, CrashHandler.class).putExtra("dumppath", dumppath)
				.putExtra("UUID", uuid).putExtra("JAVAStackTrace", "trace");
		CrashHandler activity = Robolectric.buildActivity(CrashHandler.class, intent).create().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/**
	 * Returns entry names in the zip's stored order, so the tests' list comparisons also check
	 * that order.
	 */
	private List<String> entries(File zip) throws Exception {
		List<String> names = new ArrayList<String>();
		try (ZipFile zipFile = new ZipFile(zip)) {
			for (Enumeration<? extends ZipEntry> e = zipFile.entries(); e.hasMoreElements();)
				names.add(e.nextElement().getName());
		}
		return names;
	}

	@Test
	public void crashReportZipsDumpAndTraceAndUploadsIt() throws Exception {
		UnixFakeFileSystem files = new UnixFakeFileSystem();
		files.add(new DirectoryEntry("/"));
		FakeFtpServer server = new FakeFtpServer();
		// The server takes its settings from the same resources the app reads, so the two stay in
		// agreement.
		server.setServerControlPort(Integer.parseInt(app.getString(R.string.ftpport)));
		server.addUserAccount(new UserAccount(app.getString(R.string.ftpusername), app.getString(R.string.ftppassword), "/"));
		server.setFileSystem(files);
		server.start();
		try {
			// start() returns before the server is listening, so the test polls every 10 ms until
			// it can accept the upload.
			while (!server.isStarted())
				Thread.sleep(10);
			File dump = new File(app.getCacheDir(), "native.dmp");
			// A single byte is enough: the test only needs a non-empty file to be zipped and then
			// deleted.
			try (FileOutputStream out = new FileOutputStream(dump)) {
				out.write(1);
			}
			CrashHandler activity = report(dump.getPath(), "u1");

			File zip = new File(app.getCacheDir(), "u1.zip");
			// The trace entry's name is the UUID with the author_email resource appended, for
			// example "u1" followed by that string.
			String trace = "u1" + app.getString(R.string.author_email);
			// Expects the dump first and the trace second, with both source files removed once
			// they are zipped.
			assertEquals(List.of("native.dmp", trace), entries(zip));
			assertFalse(dump.exists());
			assertFalse(new File(app.getCacheDir(), trace).exists());
			assertTrue(activity.isFinishing());
			FileEntry uploaded = (FileEntry) files.getEntry(app.getString(R.string.ftpremotePath) + "/u1.zip");
			try (InputStream in = uploaded.createInputStream()) {
				assertArrayEquals(Files.readAllBytes(zip.toPath()), in.readAllBytes());
			}
		} finally {
			server.stop();
		}
	}

	@Test
	public void crashReportWithoutDumpOrServerZipsTraceAndCloses() throws Exception {
		// An empty dumppath and no running server still give a zip holding only the trace, and the
		// activity still closes.
		CrashHandler activity = report("", "u2");
		assertEquals(List.of("u2" + app.getString(R.string.author_email)), entries(new File(app.getCacheDir(), "u2.zip")));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void pushPostsNotificationThatOpensTheGame() {
		// The "two" extra becomes the notification text, and the title comes from the app_name
		// resource.
		app.sendBroadcast(new Intent("com.wangcheng.dpsg.ALAMERNOTIFICATION_OPENED").putExtra("two", "hello"));
		shadowOf(Looper.getMainLooper()).idle();
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> posted = shadowOf(manager).getAllNotifications();
		assertEquals(1, posted.size());
		assertEquals("hello", shadowOf(posted.get(0)).getContentText());
		assertEquals(app.getString(R.string.app_name), shadowOf(posted.get(0)).getContentTitle());
		Intent open = shadowOf(posted.get(0).contentIntent).getSavedIntent();
		assertEquals(dpsg4android.class.getName(), open.getComponent().getClassName());

		// Delivered directly with a different action, the receiver posts nothing, so the count
		// stays at one.
		new PushMessageReceiver().onReceive(app, new Intent("other").putExtra("two", "x"));
		assertEquals(1, shadowOf(manager).size());
	}

	@Test
	public void alarmShowsToast() {
		// An explicit broadcast is queued, so idling the main looper is what delivers it before
		// the toast is read.
		app.sendBroadcast(new Intent(app, AlarmReceiver.class));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("你设置的闹钟时间到了", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Launches the game first so that Cocos2dxHelper has a folder; the video path is that folder
	 * plus the "filename" extra.
	 */
	private VideoActivity video() {
		Robolectric.buildActivity(dpsg4android.class).setup();
		Intent intent = new Intent(app, VideoActivity.class).putExtra("filename", "intro.mp4");
		return Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
	}

	@Test
	public void videoPlaysGameFileSkipsToGameAndClosesWhenDone() {
		VideoActivity activity = video();
		VideoView view = activity.findViewById(R.id.VideoView01);
		ShadowVideoView shadow = shadowOf(view);
		assertEquals(Cocos2dxHelper.getRealPath() + "intro.mp4", shadow.getVideoPath());
		assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());

		// The skip button opens the game, and completion alone is what finishes the activity.
		activity.findViewById(R.id.jumpbtn).performClick();
		assertEquals(dpsg4android.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		shadow.getOnCompletionListener().onCompletion(null);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void videoErrorClosesIt() {
		VideoActivity activity = video();
		// An error with what=1 and extra=0 is enough to close the screen.
		shadowOf((VideoView) activity.findViewById(R.id.VideoView01)).getOnErrorListener().onError(null, 1, 0);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void tmpActivityShowsTitleAndCloses() {
		// Only create() is called, so the title is set and finish() is requested during onCreate.
		TmpActivity activity = Robolectric.buildActivity(TmpActivity.class).create().get();
		assertEquals(app.getString(R.string.tmpactivitytitle), activity.getTitle());
		assertTrue(activity.isFinishing());
	}
}
