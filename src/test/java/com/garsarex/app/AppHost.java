/*
 * startApp must come first in each test: it swaps in a new paused executor, so the app's
 * AsyncTasks queue instead of running, and it sets prefServer before MainActivity reads it.
 * runTasks then drains that queue on demand.
 */
package com.garsarex.app;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import trailserver.TrailServer;

/**
 * Does the host's part: serves the trail server of stubs/ on a free loopback port and runs
 * MainActivity pointed at it, with the app's server tasks run on demand.
 */
final class AppHost
{
	/**
	 * Replaced by each startApp; tasks queued on an older executor never run.
	 */
	static PausedExecutorService tasks;
	private static HttpServer server;

	/** The trail server's base URL for prefServer; the server starts on first use and serves the whole run. */
	static String server() throws IOException
	{
		// Port 0 below lets the system pick a free loopback port.
		if (server == null)
			server = TrailServer.start(new File("stubs"), 0);
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/Android/";
	}

	/** Points prefServer at base, builds MainActivity (create, start, resume, visible) and lets the list load. */
	static ActivityController<MainActivity> startApp(String base)
	{
		tasks = new PausedExecutorService();
		// Must come before the activity is built, or its first list request would not be queued
		// here.
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		setServer(base);
		ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
		runTasks();
		return app;
	}

	static void setServer(String base)
	{
		// commit writes at once, so the app's next read sees the new base.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("prefServer", base).commit();
	}

	/** Runs the server requests the app has made, and what it does with their answers. */
	static void runTasks()
	{
		shadowOf(getMainLooper()).idle();
		// A task's result handler may start new requests, so rounds repeat, idling the looper
		// after each one, until a round runs nothing.
		while (tasks.runAll() > 0)
			shadowOf(getMainLooper()).idle();
	}
}
