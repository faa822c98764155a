/*
 * Each run opens one screen, chosen by the parameters, with the real services bound and the saved
 * list in place, then picks rows from the row menu. The outcome is checked on the activity's
 * toasts and permission requests, on the default sound and its media store row, and on the
 * service's broadcasts, which a local receiver records in order. Started services wait in the
 * queue until runStartedService pops them, so a test can see whether the screen started
 * SetRingtoneService at all.
 */
package com.Torlarel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Setting a track as ringtone, notification or alarm sound from each screen's row menu (groups 1 to
 * 3, item id = row), through the permission flow to SetRingtoneService, which the test runs as the
 * system would. Row 0 is the asset track1.wav, row 3 a live stream.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class SetRingtoneTest
{
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> screens()
	{
		return Screens.bothScreens();
	}

	/**
	 * Indexed by menu group: slot 0 only pads, so group 1 maps to the ringtone type, 2 to
	 * notification and 3 to alarm.
	 */
	private static final int[] TYPES = { 0, RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
			RingtoneManager.TYPE_ALARM };

	private final Class<? extends Activity> screen;
	private final String firstTitle;
	private Application app;
	private ActivityController<? extends Activity> controller;
	private Activity activity;
	/**
	 * Tests compare this whole list, so any unexpected broadcast fails them.
	 */
	private final List<String> broadcasts = new ArrayList<String>();
	private final BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			broadcasts.add(intent.getAction());
		}
	};

	public SetRingtoneTest(String name, Class<? extends Activity> screen, int titlesRes)
	{
		this.screen = screen;
		// Row 0's title, read from the screen's own title array; the media store row must carry it
		// after a set.
		firstTitle = RuntimeEnvironment.getApplication().getResources().getStringArray(titlesRes)[0];
	}

	@Before
	public void setUp() throws Exception
	{
		app = RuntimeEnvironment.getApplication();
		// Storage starts mounted in every test; one test removes it to reach the storage toast.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Screens.bindServices();
		Screens.saveAudio546873Playlist();
		IntentFilter filter = new IntentFilter("com.Torlarel.SetRingtoneService.RINGTONE_SET");
		filter.addAction("com.Torlarel.SetRingtoneService.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Both of the service's actions share one filter, so successes and errors land in the same
		// ordered list.
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);

		// A null player means the player's start intents are dropped and only the playlist manager
		// runs.
		controller = Screens.open(screen, null);
		activity = controller.get();
	}

	@After
	public void tearDown()
	{
		// The screen is stopped before the services are released, the order Screens.release
		// requires. The receiver also leaves the shared broadcast manager, so it hears nothing
		// from later tests.
		controller.pause().stop().destroy();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		Screens.release();
	}

	private void select(int group, int row)
	{
		// The item id carries the row and the group id carries the sound type.
		RoboMenuItem item = new RoboMenuItem(row);
		item.setGroupId(group);
		activity.onContextItemSelected(item);
	}

	/** Runs the SetRingtoneService the screen started, if any; false when none was started. */
	private boolean runStartedService()
	{
		Intent intent;
		// Other started services are popped and discarded while searching. The service runs
		// synchronously, and idling the main looper afterwards delivers the local broadcasts it
		// posted before the caller asserts.
		while ((intent = shadowOf(app).getNextStartedService()) != null)
		{
			if (intent.getComponent().getClassName().equals(SetRingtoneService.class.getName()))
			{
				Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
				shadowOf(Looper.getMainLooper()).idle();
				return true;
			}
		}
		return false;
	}

	@Test
	public void eachTypeMakesTheAssetTrackTheDefault() throws Exception
	{
		// Granted up front, so choosing a row starts the service at once instead of asking for the
		// permission.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		String[] folders = { null, Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
				Environment.DIRECTORY_ALARMS };
		String[] flags = { null, MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION,
				MediaStore.Audio.Media.IS_ALARM };
		byte[] asset = read(app.getAssets().open("audio/track1.wav"));
		for (int group = 1; group <= 3; group++)
		{
			select(group, 0);
			assertTrue(runStartedService());

			// Each set replaces the default for its type. The content must equal the asset byte
			// for byte, and the media store row must sit under the type's folder with a trailing
			// slash, carry row 0's title and have the type's flag at 1; for group 3 that is
			// "Alarms/" and IS_ALARM.
			Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, TYPES[group]);
			assertArrayEquals(asset, read(app.getContentResolver().openInputStream(sound)));
			try (Cursor row = app.getContentResolver().query(sound, new String[] {
					MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.TITLE, flags[group] }, null, null, null))
			{
				assertTrue(row.moveToFirst());
				assertEquals(folders[group] + "/", row.getString(0));
				assertEquals(firstTitle, row.getString(1));
				assertEquals(1, row.getInt(2));
			}
		}
		// Three successes and no ERROR action.
		assertEquals(Arrays.asList("com.Torlarel.SetRingtoneService.RINGTONE_SET",
				"com.Torlarel.SetRingtoneService.RINGTONE_SET", "com.Torlarel.SetRingtoneService.RINGTONE_SET"),
				broadcasts);
	}

	private static byte[] read(InputStream in) throws Exception
	{
		try (InputStream stream = in)
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			// Copies in 8192-byte chunks until read returns -1; the try block closes the stream
			// the caller hands over.
			for (int count; (count = stream.read(buffer)) != -1;)
				bytes.write(buffer, 0, count);
			return bytes.toByteArray();
		}
	}

	@Test
	public void refusedPermissionSetsNothing()
	{
		// Without the permission, choosing notification (group 2) for row 0 asks for
		// WRITE_EXTERNAL_STORAGE with request code 2, the group. The denial is fed back with that
		// code and must start no service and leave the default unset.
		select(2, 0);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission()
				.requestedPermissions[0]);
		assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
		activity.onRequestPermissionsResult(2, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				new int[] { PackageManager.PERMISSION_DENIED });
		assertTrue(!runStartedService());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
	}

	@Test
	public void liveStreamMissingStorageAndNoPhoneGiveToasts()
	{
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// A live stream is refused for notification, removed storage for alarm (on the asset row,
		// so the stream check is not what triggers it), and a device without a phone for ringtone.
		// Each gets its own toast, which names the sound type where the message takes one.
		select(2, 3);
		assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.notification_sound)),
				ShadowToast.getTextOfLatestToast());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		select(3, 0);
		assertEquals(app.getString(R.string.unable_to_set_no_external_storage, app.getString(R.string.alarm_sound)),
				ShadowToast.getTextOfLatestToast());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
				.setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		select(1, 0);
		assertEquals(app.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
		// None of the three choices started the service.
		assertTrue(!runStartedService());
	}

	@Test
	public void serviceReportsAnErrorForATrackWithNoSound()
	{
		// a remote file that was never downloaded has no copy to set
		Intent intent = new Intent(app, SetRingtoneService.class)
				.putExtra("com.Torlarel.SetRingtoneService.AUDIO_ITEM", new AudioItem("Remote", null,
						"http://127.0.0.1:18080/track3.wav", AudioItem.Source.REMOTE))
				.putExtra("com.Torlarel.SetRingtoneService.AUDIO_FOLDER", "audio")
				.putExtra("com.Torlarel.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_ALARM);
		// Run directly, as if the screen had started it; the expected outcome is a single ERROR
		// broadcast and no alarm default.
		Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("com.Torlarel.SetRingtoneService.ERROR"), broadcasts);
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
	}
}
