package com.Torlarel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The app's start (no test): launches each MAIN/LAUNCHER screen of the manifest under Robolectric,
 * prints what it shows and saves target/screen-NAME.png. Playing the host's part, it runs the services
 * the screens start or bind, and serves on 127.0.0.1:18080 what the resources point at.
 * Run: mvn -B -q test-compile exec:exec@start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart
{
	public static void main(String[] args) throws Exception
	{
		// Read once, this is the body for every path the two checks below do not match, including
		// the list1.wav and list2.wav entries of the playlist.
		byte[] wav = Files.readAllBytes(Paths.get("src/main/assets/audio/track1.wav"));
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18080), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			byte[] body = wav;
			String type = "audio/wav";
			if (path.endsWith(".m3u"))
			{
				// Both playlist entries point back at this server, so the app fetches them here
				// and gets the WAV bytes.
				body = ("#EXTM3U\n#EXTINF:-1,Playlist Tone One\nhttp://127.0.0.1:18080/list1.wav\n"
						+ "#EXTINF:-1,Playlist Tone Two\nhttp://127.0.0.1:18080/list2.wav\n").getBytes(StandardCharsets.UTF_8);
				type = "audio/x-mpegurl";
			}
			else if (path.endsWith("7.html")) // stream status: listeners,online,peak,max,unique,bitrate,song
			{
				body = "<html><body>3,1,5,100,4,128,Local Artist - Evening Song</body></html>".getBytes(StandardCharsets.UTF_8);
				type = "text/html";
			}
			exchange.getResponseHeaders().set("Content-Type", type);
			// Each body is a fixed byte array, so its exact length is sent as the Content-Length
			// before any of it is written.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(body);
			}
		});
		server.start();
		Result result;
		try
		{
			// JUnitCore honours the @RunWith and @Config annotations, so the test method runs
			// inside a Robolectric Android environment without a test harness.
			result = new JUnitCore().run(AppStart.class);
		}
		finally
		{
			// Stopped in finally, so the port is freed even when the run throws.
			server.stop(0);
		}
		for (Failure failure : result.getFailures())
			System.out.println("FAILED: " + failure.getTrace());
		// The exit status is 0 only when no failure was reported.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/**
	 * Keyed by service class name, so a start command for a class reaches the same instance that
	 * was created for binding.
	 */
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	/**
	 * FilterComparison compares intents with filterEquals (action, data, type, class, categories)
	 * and ignores extras, so a started intent matches a bindable one even with extras added.
	 */
	private final List<Intent.FilterComparison> bindIntents = new ArrayList<>();

	@Test
	public void startLauncherScreens() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		// Every media source reports a 5000 ms duration and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		// Both binders are registered before any activity exists, so a bind made while the first
		// screen is created already finds its service.
		bindable(new Intent("com.Torlarel.audio.action.START", null, app, AudioService.class));
		bindable(new Intent(app, AudioCacheService.class));
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app.getPackageName());
		List<ResolveInfo> screens = app.getPackageManager().queryIntentActivities(launcher, 0);
		for (ResolveInfo screen : screens)
		{
			String name = screen.activityInfo.name;
			Intent intent = new Intent(launcher).setClassName(app, name);
			// setup drives the activity through create, start, resume and making it visible.
			ActivityController<? extends Activity> controller =
					Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup();
			settle(app);
			// The simple class name heads the printout and names the PNG file.
			show(controller.get(), name.substring(name.lastIndexOf('.') + 1));
			// Pausing and stopping this screen before the next one is built matches a new launcher
			// screen coming to the front.
			controller.pause().stop(); // the next launcher screen comes to the front
		}
	}

	/**
	 * Creates the service without starting it and tells the shadow application to answer a
	 * bindService for an equal intent with that service's onBind binder.
	 */
	private void bindable(Intent intent) throws Exception
	{
		// Robolectric lists a bound intent among the started ones: the host does not start it.
		bindIntents.add(new Intent.FilterComparison(intent));
		ServiceController<? extends Service> service = service(intent);
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				intent, intent.getComponent(), service.get().onBind(intent));
	}

	private ServiceController<? extends Service> service(Intent intent) throws Exception
	{
		// Only explicit intents can be handled: an implicit one has a null component and fails
		// here.
		String name = intent.getComponent().getClassName();
		ServiceController<? extends Service> service = services.get(name);
		if (service == null)
		{
			Class<? extends Service> type = Class.forName(name).asSubclass(Service.class);
			// Only onCreate runs here; onStartCommand is left to settle for started intents.
			service = Robolectric.buildService(type, intent).create();
			services.put(name, service);
		}
		return service;
	}

	/** Runs the started services and the main looper until nothing new happens for 2 s (at most 20 s). */
	private void settle(Application app) throws Exception
	{
		// quiet counts rounds in a row with no newly started service; 20 rounds of 100 ms make the
		// 2 s quiet period and the 200-round cap the 20 s limit. A start seen in round 5 resets
		// quiet, so the loop ends at round 25 at the earliest.
		for (int quiet = 0, round = 0; quiet < 20 && round < 200; round++)
		{
			Intent started = shadowOf(app).getNextStartedService();
			quiet = started == null ? quiet + 1 : 0;
			if (started != null && !bindIntents.contains(new Intent.FilterComparison(started)))
				service(started).withIntent(started).startCommand(0, round);
			// idleFor moves the paused main looper's clock on by 100 ms and runs what became due;
			// the real sleep gives background threads, such as HTTP fetches, wall time to
			// progress.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(100);
		}
	}

	private void show(Activity activity, String name) throws Exception
	{
		View root = activity.getWindow().getDecorView();
		System.out.println("== " + name + " ==");
		System.out.println("title: " + activity.getTitle());
		// The first RecyclerView in depth-first order; its child count is the rows laid out, not
		// the adapter's item count.
		RecyclerView list = find(root, RecyclerView.class, null);
		int rows = list == null ? 0 : list.getChildCount();
		System.out.println("track rows: " + rows);
		for (int i = 0; i < rows; i++)
			System.out.println("  " + (i + 1) + ". " + texts(list.getChildAt(i), false));
		View bar = find(root, View.class, "music_controls");
		System.out.println("player bar: " + (bar == null ? "not shown" : texts(bar, true)));
		// Relies on the decor view having been measured and laid out: createBitmap rejects a zero
		// width or height.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory, so target must exist there.
		String file = "target/screen-" + name + ".png";
		try (FileOutputStream out = new FileOutputStream(file))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("saved " + file);
	}

	/** The visible texts of a view tree; with names, also id names and each button's visibility. */
	private static String texts(View view, boolean names)
	{
		StringBuilder out = new StringBuilder();
		// Without names only TextViews shown on screen contribute.
		if (view instanceof TextView && !names && view.isShown())
			out.append(out.length() > 0 ? " | " : "").append(((TextView) view).getText());
		// With names every TextView is listed, as id="text", and a hidden one is marked rather
		// than left out.
		if (view instanceof TextView && names)
			out.append(idName(view)).append("=\"").append(((TextView) view).getText())
					.append(view.isShown() ? "\" " : "\"(hidden now) ");
		if (names && view instanceof ImageButton)
			out.append(idName(view)).append(view.isShown() ? "=shown " : "=hidden ");
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				String child = texts(((ViewGroup) view).getChildAt(i), names);
				// In the plain form a " | " goes only between non-empty pieces, so a row with
				// texts A and B, plus an empty child, gives "A | B"; the named form relies on each
				// entry's trailing space instead.
				out.append(!names && out.length() > 0 && !child.isEmpty() ? " | " : "").append(child);
			}
		return out.toString();
	}

	private static String idName(View view)
	{
		// Views without an id are shown as "?".
		return view.getId() == View.NO_ID ? "?" : view.getResources().getResourceEntryName(view.getId());
	}

	private static <T extends View> T find(View view, Class<T> type, String idName)
	{
		// A ViewStub is skipped because it stands in for a layout not yet inflated. The && binds
		// tighter than ||, so with an idName the view must have an id whose entry name equals it;
		// the search is depth-first and returns the first match.
		if (type.isInstance(view) && !(view instanceof ViewStub) && (idName == null
				|| view.getId() != View.NO_ID && idName.equals(idName(view))))
			return type.cast(view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				T found = find(((ViewGroup) view).getChildAt(i), type, idName);
				if (found != null)
					return found;
			}
		return null;
	}
}
