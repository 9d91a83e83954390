/*
 * The track is copied and registered with the media store in an order that depends on the platform
 * level. From Android 10 the entry is inserted first and the track is written through the resolver
 * into it. Below that, the file is written into the public folder first and only then registered
 * by its path. soundUri lives outside the try so that the catch can delete an entry the media
 * store already made. getDirectory picks the folder for the sound type, openTrack picks the
 * track's source, and copy moves the bytes and closes both streams.
 */
package com.mivorio.dev654108.app649972;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets one track as the default ringtone, notification sound or alarm sound: the track is copied
 * into the matching public folder through the media store and handed to RingtoneManager.
 * Answers with RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {
	public static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev654108.app649972.SetRingtoneService.AUDIO_ITEM";
	public static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev654108.app649972.SetRingtoneService.AUDIO_FOLDER";
	public static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev654108.app649972.SetRingtoneService.RINGTONE_TYPE";

	public static final String BROADCAST_RINGTONE_SET = "com.mivorio.dev654108.app649972.SetRingtoneService.RINGTONE_SET";
	public static final String BROADCAST_ERROR = "com.mivorio.dev654108.app649972.SetRingtoneService.ERROR";

	private static final String TAG = "SetRingtoneService";

	public SetRingtoneService() {
		super(SetRingtoneService.class.getSimpleName());
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		final String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// With no type extra the track becomes the ringtone; the type also picks the folder and
		// the IS_ flag below.
		final int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		Uri soundUri = null;
		try {
			final String name = Uri.parse(item.uri).getLastPathSegment();
			final ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.MediaColumns.MIME_TYPE,
					MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(item.uri)));
			// Only the flag that matches the requested type is true.
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// From Android 10 the media store writes the file itself, into the public folder.
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, getDirectory(type));
				soundUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				// insert returns null when the media store does not take the entry; turning that
				// into an IOException sends it down the common error path.
				if (soundUri == null) {
					throw new IOException("Media store refused " + name);
				}
				copy(openTrack(item, folder), getContentResolver().openOutputStream(soundUri));
			} else {
				final File dir = Environment.getExternalStoragePublicDirectory(getDirectory(type));
				// The result of mkdirs is not checked; if the folder is missing, the
				// FileOutputStream below throws and the catch reports the error.
				dir.mkdirs();
				final File file = new File(dir, name);
				copy(openTrack(item, folder), new FileOutputStream(file));
				// DATA points the new entry at the file that was just written; on this branch no
				// entry exists until the copy has succeeded.
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				soundUri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
				if (soundUri == null) {
					throw new IOException("Media store refused " + file);
				}
			}
			// Any RuntimeException from the platform here, as from the steps before, is caught
			// below and also becomes an error broadcast.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
			sendBroadcast(new Intent(BROADCAST_RINGTONE_SET));
		} catch (IOException | RuntimeException e) {
			Log.e(TAG, "Unable to set sound type " + type, e);
			// A track that can't be read or copied leaves no media store entry behind.
			if (soundUri != null) {
				getContentResolver().delete(soundUri, null, null);
			}
			sendBroadcast(new Intent(BROADCAST_ERROR));
		}
	}

	/** Asset tracks are read from the playlist's asset folder, others from their URI. */
	private InputStream openTrack(final AudioItem item, final String folder) throws IOException {
		if (item.isAsset()) {
			String assetName = item.uri;
			// A null or empty folder means the asset sits at the root of the assets; folder
			// "tones" and uri "bell.mp3" give "tones/bell.mp3".
			if (folder != null && folder.length() > 0) {
				assetName = folder + "/" + assetName;
			}
			return getAssets().open(assetName);
		}
		// Items that are not assets are opened through java.net.URL, so their uri must be a full
		// URL with a scheme.
		return new URL(item.uri).openStream();
	}

	/**
	 * Any type other than notification or alarm, ringtone included, goes to the ringtones folder.
	 */
	private static String getDirectory(final int type) {
		switch (type) {
			case RingtoneManager.TYPE_NOTIFICATION:
				return Environment.DIRECTORY_NOTIFICATIONS;
			case RingtoneManager.TYPE_ALARM:
				return Environment.DIRECTORY_ALARMS;
			default:
				return Environment.DIRECTORY_RINGTONES;
		}
	}

	private static void copy(final InputStream in, final OutputStream out) throws IOException {
		// copy takes ownership of both streams: try-with-resources closes them on success and on
		// failure, so callers pass streams that are freshly opened.
		try (InputStream input = in; OutputStream output = out) {
			final byte[] buffer = new byte[8192];
			int count;
			// read returns -1 only at the end of the stream; count may be smaller than the buffer,
			// so only that many bytes are written.
			while ((count = input.read(buffer)) != -1) {
				output.write(buffer, 0, count);
			}
		}
	}
}
