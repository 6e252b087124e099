/*
 * Copies one track to a public sound directory and makes it a default sound, all in one
 * IntentService job. onHandleIntent reads the extras, setSound picks the directory and file name,
 * copyTrack writes the file and finds its MIME type, and enterInMediaStore registers it. The
 * resulting content URI is then set for every requested type bit. Any IOException or
 * RuntimeException anywhere on that path ends in the ERROR broadcast instead of RINGTONE_SET.
 */
package com.ixlevan.lisbonradios;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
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
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

/**
 * Makes a track the ringtone, notification or alarm sound (RINGTONE_TYPE, RingtoneManager's type
 * bits). The track (AUDIO_ITEM) is copied to the public Ringtones, Notifications or Alarms
 * directory: an asset from AUDIO_FOLDER/uri, a track in the audio cache from its file, any other
 * from its address. The copy is entered in MediaStore and set with RingtoneManager.
 *
 * <p>Broadcasts (local, CATEGORY_DEFAULT) RINGTONE_SET, or ERROR. The caller has
 * checked the permissions (WRITE_SETTINGS, storage) beforehand.
 */
public class SetRingtoneService extends IntentService
{
    private static final String PREFIX = "com.ixlevan.lisbonradios.";
    private static final String EXTRA_AUDIO_ITEM = PREFIX + "SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = PREFIX + "SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = PREFIX + "SetRingtoneService.RINGTONE_TYPE";
    private static final String BROADCAST_RINGTONE_SET = PREFIX + "SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_ERROR = PREFIX + "SetRingtoneService.ERROR";

    /** the cache map every station shares */
    private static final String SHARED_CACHE = "audio_cache.dat";

    /**
     * The single type bits tested against the requested mask; a mask of TYPE_RINGTONE | TYPE_ALARM
     * sets both defaults to the same copy.
     */
    private static final int[] TYPES = {
            RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM
    };

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // onHandleIntent can be called with null; then nothing is copied and nothing is broadcast.
        if (intent == null) {
            return;
        }
        Intent broadcast;
        try {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
            // A missing type extra means ringtone.
            int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
            setSound(item, folder, type);
            broadcast = new Intent(BROADCAST_RINGTONE_SET);
        } catch (IOException | RuntimeException e) {
            // A SecurityException from a missing permission is a RuntimeException and so also ends
            // here; the ERROR broadcast carries no detail.
            broadcast = new Intent(BROADCAST_ERROR);
        }
        // With this category the receiver's IntentFilter must list CATEGORY_DEFAULT too, or the
        // local broadcast does not match it.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private void setSound(AudioItem item, String folder, int type) throws IOException
    {
        // A null item, a null uri or an empty uri fails before any directory is created.
        if (item == null || item.uri == null || item.uri.length() == 0) {
            throw new IOException("No track");
        }
        // One directory is chosen even when the mask has several bits; see directoryFor.
        File dir = Environment.getExternalStoragePublicDirectory(directoryFor(type));
        // mkdirs is only tried when the directory is missing, so an existing directory passes.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Unable to create " + dir);
        }
        // The same title and extension always give the same file, so setting a track again
        // overwrites its earlier copy.
        File target = new File(dir, fileNameFor(item));
        String mimeType = copyTrack(item, folder, target);
        Uri uri = enterInMediaStore(target, item, mimeType, type);
        for (int t : TYPES) {
            if ((type & t) != 0) {
                RingtoneManager.setActualDefaultRingtoneUri(this, t, uri);
            }
        }
    }

    /**
     * Picks by the first bit set, in the order ringtone, notification, alarm: TYPE_NOTIFICATION |
     * TYPE_ALARM gives Notifications, and a mask with none of the three bits gives Alarms.
     */
    private static String directoryFor(int type)
    {
        if ((type & RingtoneManager.TYPE_RINGTONE) != 0) {
            return Environment.DIRECTORY_RINGTONES;
        }
        if ((type & RingtoneManager.TYPE_NOTIFICATION) != 0) {
            return Environment.DIRECTORY_NOTIFICATIONS;
        }
        return Environment.DIRECTORY_ALARMS;
    }

    /**
     * Copies the track to target (through a ".part" file, so a failed copy leaves nothing) and
     * returns its MIME type: the server's for a download, else the file name's.
     */
    private String copyTrack(AudioItem item, String folder, File target) throws IOException
    {
        // Stays null unless a download declares an audio type; then the file name decides.
        String mimeType = null;
        InputStream in;
        if (item.isAsset()) {
            // Folder "radios" and uri "a.mp3" open "radios/a.mp3"; a null or empty folder opens
            // the uri as the asset path.
            String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
            in = getAssets().open(path);
        } else {
            // A cached copy is used before the network, so a cached track copies without a
            // connection.
            File cached = cachedFile(item.uri);
            if (cached != null) {
                in = new FileInputStream(cached);
            } else {
                URLConnection urlConnection = new URL(item.uri).openConnection();
                // Addresses whose connection is not HTTP, such as file: or ftp:, fail here; https
                // connections are HttpURLConnection subclasses and pass.
                if (!(urlConnection instanceof HttpURLConnection)) {
                    throw new IOException("Not an HTTP address: " + item.uri);
                }
                HttpURLConnection connection = (HttpURLConnection) urlConnection;
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                connection.setRequestProperty("Accept", "audio/*");
                // getResponseCode sends the request; only 2xx passes, and the connection is
                // released before the error is thrown.
                int code = connection.getResponseCode();
                if (code < 200 || code >= 300) {
                    connection.disconnect();
                    throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + item.uri);
                }
                String contentType = connection.getContentType();
                if (contentType != null) {
                    contentType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                    if (contentType.startsWith("audio/") || contentType.equals("application/ogg")) {
                        mimeType = contentType;
                    }
                }
                in = connection.getInputStream();
            }
        }
        File temp = new File(target.getPath() + ".part");
        try {
            OutputStream out = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[16384];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                // The output is closed before the rename, so the file is complete when it takes
                // the target's name.
                out.close();
            }
            // An older copy with the same name is deleted first, since renameTo does not promise
            // to replace an existing file.
            if (target.exists() && !target.delete()) {
                throw new IOException("Unable to replace " + target);
            }
            if (!temp.renameTo(target)) {
                throw new IOException("Unable to rename " + temp + " to " + target);
            }
        } finally {
            // This runs on success and on failure: the input is always closed, and the .part file
            // still exists here only when the copy or the rename failed.
            in.close();
            if (temp.exists()) {
                temp.delete();
            }
        }
        return mimeType != null ? mimeType : mimeTypeOf(target.getName());
    }

    /** The track's file in the shared audio cache, when it is stored there. */
    private static File cachedFile(String uri)
    {
        AudioCacheMap cache = AudioCacheService.getCache(SHARED_CACHE);
        // A null map, an unknown uri or a recorded path whose file is gone all return null, and
        // copyTrack then downloads instead.
        if (cache != null && cache.contains(uri)) {
            File file = new File(cache.getPath(uri));
            if (file.isFile()) {
                return file;
            }
        }
        return null;
    }

    /** Replaces any MediaStore row of the same file with one for this sound. */
    private Uri enterInMediaStore(File file, AudioItem item, String mimeType, int type) throws IOException
    {
        String path = file.getAbsolutePath();
        // getContentUriForPath chooses the internal or external audio table from the path.
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        ContentResolver resolver = getContentResolver();
        // Rows for the same path are deleted first, so setting the same file again leaves a single
        // row.
        resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, titleOf(item));
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        // The three flags follow the same bits as the default sounds set afterwards; IS_MUSIC is
        // false for every copy.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, (type & RingtoneManager.TYPE_RINGTONE) != 0);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, (type & RingtoneManager.TYPE_NOTIFICATION) != 0);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, (type & RingtoneManager.TYPE_ALARM) != 0);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri uri = resolver.insert(contentUri, values);
        // A null insert fails the job, so RingtoneManager is never called without a URI.
        if (uri == null) {
            throw new IOException("MediaStore did not take " + path);
        }
        return uri;
    }

    private static String titleOf(AudioItem item)
    {
        if (item.title != null && item.title.trim().length() > 0) {
            return item.title.trim();
        }
        String name = lastSegment(item.uri);
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /** The track's title with its address's extension. */
    private static String fileNameFor(AudioItem item)
    {
        // Title "My Song" with uri ".../x.mp3" gives "My Song.mp3"; an address without an
        // extension gives the title alone.
        String name = lastSegment(item.uri);
        int dot = name.lastIndexOf('.');
        String extension = dot > 0 ? name.substring(dot) : "";
        return titleOf(item) + extension;
    }

    private static String lastSegment(String uri)
    {
        // Uri.parse gives the last path segment; when it is null or parsing throws, the whole
        // string is used, and everything up to the last slash is cut, so asset uri "dir/t.mp3"
        // gives "t.mp3".
        String path = uri;
        try {
            String p = Uri.parse(uri).getLastPathSegment();
            if (p != null) {
                path = p;
            }
        } catch (RuntimeException ignored) {
        }
        int slash = path.lastIndexOf('/');
        return slash >= 0 ? path.substring(slash + 1) : path;
    }

    private static String mimeTypeOf(String fileName)
    {
        // The extension is lower-cased before lookup, so "Song.MP3" finds the mp3 type; no
        // extension or an unknown one gives "audio/mpeg".
        int dot = fileName.lastIndexOf('.');
        if (dot >= 0) {
            String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    fileName.substring(dot + 1).toLowerCase(Locale.US));
            if (type != null) {
                return type;
            }
        }
        return "audio/mpeg";
    }
}
