package com.Torlarel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * The host's part in the screen tests: the services the screens bind, the services they start,
 * the list Audio546873's manager saved on an earlier run, and the server on 127.0.0.1:18080 (the
 * address in the app's resources).
 */
final class Screens
{
	/** Both screens as the parameters (name, class, track titles array) of the screen tests. */
	static List<Object[]> bothScreens()
	{
		return Arrays.asList(new Object[][] {
				{ "Audio546873", Audio546873.class, R.array.Audio546873_track_titles },
				{ "Audio547059", Audio547059.class, R.array.Audio547059_track_titles } });
	}

	/** The services bindServices built, for release. */
	private static final List<ServiceController<?>> built = new ArrayList<ServiceController<?>>();

	/** Binds a real AudioService and AudioCacheService as the system would; returns the player. */
	static ServiceController<AudioService> bindServices()
	{
		Application app = RuntimeEnvironment.getApplication();
		ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
		ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class).create();
		built.add(audio);
		built.add(cache);
		bind(new Intent("com.Torlarel.audio.action.START", null, app, AudioService.class), audio.get());
		bind(new Intent(app, AudioCacheService.class), cache.get());
		return audio;
	}

	/**
	 * Destroys the services bindServices built, so their receivers leave the process-wide
	 * LocalBroadcastManager; call it after the test's screens are stopped.
	 */
	static void release()
	{
		for (ServiceController<?> service : built)
		{
			service.destroy();
		}
		built.clear();
	}

	private static void bind(Intent intent, Service service)
	{
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				intent, intent.getComponent(), service.onBind(intent));
	}

	/** Saves Audio546873's resource list as the file its manager loads when the screen opens. */
	static void saveAudio546873Playlist() throws IOException
	{
		Application app = RuntimeEnvironment.getApplication();
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
		builder.storageKey = "Audio546873/playlist_0";
		builder.ownerClass = Audio546873.class.getName();
		new Playlist.PlaylistLoader(builder.withResources(app, R.array.Audio546873_track_files,
				R.array.Audio546873_track_titles, R.array.Audio546873_track_descriptions,
				R.array.Audio546873_track_types).build()).save(app, "Audio546873_playlist.json");
	}

	/** Opens the screen and runs what it starts (see runStartedServices). */
	static <T extends Activity> ActivityController<T> open(Class<T> screen, AudioService audio)
	{
		ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
		runStartedServices(audio);
		return controller;
	}

	/**
	 * Runs the started playlist-manager intents, and the player's when audio is given, with the main
	 * looper until all is quiet; other started services are dropped.
	 */
	static void runStartedServices(AudioService audio)
	{
		Application app = RuntimeEnvironment.getApplication();
		boolean ran = true;
		while (ran)
		{
			shadowOf(Looper.getMainLooper()).idle();
			ran = false;
			Intent intent;
			while ((intent = shadowOf(app).getNextStartedService()) != null)
			{
				String name = intent.getComponent().getClassName();
				if (audio != null && name.equals(AudioService.class.getName()))
				{
					audio.onStartCommand(intent, 0, 0);
				}
				else if (name.equals(Audio546873_PlaylistManager.class.getName()))
				{
					Robolectric.buildIntentService(Audio546873_PlaylistManager.class, intent).create().get()
							.onHandleIntent(intent);
				}
				ran = true;
			}
		}
	}

	/** Serves path on 127.0.0.1:18080; stop the server after the test. */
	static HttpServer serve(String path, HttpHandler handler) throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18080), 0);
		server.createContext(path, handler);
		server.start();
		return server;
	}

	static void reply(HttpExchange exchange, int status, String body) throws IOException
	{
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(bytes);
		}
	}
}
