package com.Torlarel;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies the sound of a track to the shared ringtone, notification or alarm folder, registers the
 * copy with MediaStore and makes it the default sound of that type. The screens have already
 * checked storage, permissions, telephony and that the track is not a live stream.
 * Broadcasts RINGTONE_SET when done, or ERROR when a step fails.
 */
public class SetRingtoneService extends IntentService
{
	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
		{
			return;
		}

		AudioItem item = intent.getParcelableExtra("com.Torlarel.SetRingtoneService.AUDIO_ITEM");
		String folder = intent.getStringExtra("com.Torlarel.SetRingtoneService.AUDIO_FOLDER");
		int type = intent.getIntExtra("com.Torlarel.SetRingtoneService.RINGTONE_TYPE", 0);

		boolean done = false;
		try
		{
			done = setSound(item, folder, type);
		}
		catch (IOException | RuntimeException e)
		{
			e.printStackTrace();
		}

		Intent brIntent = new Intent(done
				? "com.Torlarel.SetRingtoneService.RINGTONE_SET"
				: "com.Torlarel.SetRingtoneService.ERROR");
		brIntent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(brIntent);
	}

	private boolean setSound(AudioItem item, String folder, int type) throws IOException
	{
		String directory;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				directory = Environment.DIRECTORY_RINGTONES;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				directory = Environment.DIRECTORY_NOTIFICATIONS;
				break;

			case RingtoneManager.TYPE_ALARM:
				directory = Environment.DIRECTORY_ALARMS;
				break;

			default:
				return false;
		}

		InputStream in = openSound(item, folder);
		if (in == null)
		{
			return false;
		}

		// the copy keeps the name of the track's file
		String name = Uri.parse(item.uri).getLastPathSegment();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(
				MimeTypeMap.getFileExtensionFromUrl(name)));
		values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

		Uri soundUri = null;
		File file = null;
		OutputStream out;
		try
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
			{
				// From Android 10 on, MediaStore makes the file in the shared folder and the sound
				// is written through it; a file path (DATA) may no longer be given.
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
				soundUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				if (soundUri == null)
				{
					return false;
				}
				out = getContentResolver().openOutputStream(soundUri);
			}
			else
			{
				File dir = Environment.getExternalStoragePublicDirectory(directory);
				dir.mkdirs();
				file = new File(dir, name);
				out = new FileOutputStream(file);
			}
			try
			{
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1)
				{
					out.write(buffer, 0, count);
				}
			}
			finally
			{
				out.close();
			}
		}
		finally
		{
			in.close();
		}

		if (file != null)
		{
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			soundUri = getContentResolver().insert(
					MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
			if (soundUri == null)
			{
				return false;
			}
		}

		RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
		return true;
	}

	/**
	 * Opens the bundled asset, the cached copy of a remote file, or the local file; null when the
	 * track has none of these.
	 */
	private InputStream openSound(AudioItem item, String folder) throws IOException
	{
		if (item.isAsset())
		{
			return getAssets().open(item.assetPath(folder));
		}

		String cached = AudioService.cachedPath(item.uri);
		if (cached != null)
		{
			return new FileInputStream(cached);
		}

		if (item.source == AudioItem.Source.FILE)
		{
			return new FileInputStream(item.uri);
		}

		return null;
	}
}
