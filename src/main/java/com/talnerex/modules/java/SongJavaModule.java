/*
 * Listens for "now playing" broadcasts from media player apps and exposes the latest track
 * details, plus a media-store lookup for album artwork. The constructor links its SongResponse to
 * a SongReceiver and registers that receiver for a fixed list of metadata and play-state actions.
 * Each broadcast is stored by SongResponse and pushed to the SongModuleCallback set through
 * setCallBack, and songInfo turns the stored intent into a React map on demand. getArtworkURL
 * works on its own, matching the given song fields against the device's audio media store and
 * returning an album-art content URI only if that art can be opened.
 */
package com.talnerex.modules.java;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SongJavaModule extends BaseJavaModule{
    static String TAG = "SongJavaModule";
    /**
     * Implemented by the caller; SongReceiver calls getPlayingSongInfo after each received
     * broadcast, passing the shared response object.
     */
    public interface SongModuleCallback {
        void getPlayingSongInfo(SongJavaModule.SongResponse songResponse);
        void playStateChanged(Boolean isPlaying);
    }
    /**
     * Handed to the receiver in the constructor, so callers read the same object that broadcasts
     * update.
     */
    public SongResponse songResponse = new SongResponse();
    private SongReceiver receiver = new SongReceiver();
    public class SongResponse
    {
        String TAG = "SongResponse";
        /**
         * Last broadcast that carried a "track" extra; null until the first such broadcast
         * arrives.
         */
        private Intent latestIntent;

        /**
         * Builds a fresh map from latestIntent on each call, so it reflects only the most recent
         * stored broadcast, and it returns null before any has been stored.
         */
        public WritableMap songInfo()
        {
            if (latestIntent == null) return null;
            String action = latestIntent.getAction();
            String track = latestIntent.getStringExtra("track");

            WritableMap results = Arguments.createMap();
            // The album id is read as a long and narrowed to int, and it is put only when present,
            // so an absent id leaves the key missing rather than set to -1.
            if(latestIntent.hasExtra("albumid"))
            {
                results.putInt("albumid", (int) latestIntent.getLongExtra("albumid", -1));
            }
            results.putString("id", latestIntent.getStringExtra("id"));
            results.putString("album", latestIntent.getStringExtra("album"));
            results.putString("artist", latestIntent.getStringExtra("artist"));
            if(latestIntent.hasExtra("track"))
            {
                results.putString("track", track);
                results.putString("title", track);
            }

            // "playstate" takes precedence over "playing"; if neither extra exists, playing is
            // false.
            if(latestIntent.hasExtra("playstate"))
            {
                results.putBoolean("playing", latestIntent.getBooleanExtra("playstate", false));
            }
            else
            {
                results.putBoolean("playing", latestIntent.getBooleanExtra("playing", false));
            }
            // Long extras are stored as doubles because the map has no long type; absent values
            // become 0.
            results.putDouble("duration", latestIntent.getLongExtra("duration", 0));
            results.putDouble("position", latestIntent.getLongExtra("position", 0));

            return results;
        }

        /**
         * Intents with no "track" string are dropped, so play-state-only broadcasts do not replace
         * the stored metadata and songInfo keeps showing the last track.
         */
        public void parseData(Intent intent) {
            if (intent == null) return;
            String track = intent.getStringExtra("track");
            if(track == null){
                return;
            }
            latestIntent = intent;
        }
    }

    static final class MusicPackages {
        static final String ANDROID_PACKAGE = "com.android.music";
        static final String SONY_PACKAGE = "com.sonyericsson.music.playgroundcontrol";
        static final String SPOTIFY_PACKAGE = "com.spotify.music";
        static final String ONKYO_PACKAGE = "com.onkyo.jp.musicplayer";
    }

    /**
     * Broadcast action names sent by various players; filterActions adds only some of them to the
     * filter.
     */
    static final class BroadcastTypes {
        // Spotify Receiver
        static final String SPOTIFY_PLAYBACK_STATE_CHANGED = "com.spotify.music.playbackstatechanged";
        static final String SPOTIFY_QUEUE_CHANGED = "com.spotify.music.queuechanged";
        static final String SPOTIFY_METADATA_CHANGED = "com.spotify.music.metadatachanged";

        // Sony
        static final String SONY_PAUSED = "com.sonyericsson.music.playgroundcontrol.ACTION_PAUSED";
        static final String SONY_STARTED = "com.sonyericsson.music.playgroundcontrol.ACTION_STARTED";
        static final String SONY_SKIPPED = "com.sonyericsson.music.playgroundcontrol.ACTION_SKIPPED";

        // LGE -- no library, just strings
        static final String LGE_META_CHANGED = "com.lge.music.metachanged";

        // HTC -- no library, just strings
        static final String HTC_META_CHANGED = "com.htc.music.metachanged";

        // Winamp -- no library, just strings
        static final String WINAMP_META_CHANGED = "com.nullsoft.winamp.metachanged";

        // Amazon -- no library, just strings
        static final String AMAZON_META_CHANGED = "com.amazon.mp3.metachanged";

        // MIUI -- no library, just strings
        static final String MIUI_META_CHANGED = "com.miui.player.metachanged";

        // RDIO -- no library, just strings
        static final String RDIO_META_CHANGED = "com.rdio.android.metachanged";

        // Real -- no library, just strings
        static final String IMP_META_CHANGED = "com.real.IMP.metachanged";

        // Android Youtube Playback State Changed
        static final String YOUTUBE_PLAYBACK_STATE_CHANGED = "com.google.android.youtube.onplaybackstatechanged";
        static final String YOUTUBE_PLAYBACK_STATE_CHANGED1 = "com.google.android.youtube.onPlaybackStateChanged";
        static final String YOUTUBE_PLAYBACK_LISTENER = "com.google.android.youtube.player.YouTubePlayer.PlaybackEventListener";
        static final String YOUTUBE_PLAY_STATE_CHANGE = "com.google.android.youtube.player.YouTubePlayer.PlayerStateChangeListener";
        static final String YOUTUBE_PLAYBACK_LISTENER2 = "com.google.android.youtube.UrlActivity";
        static final String YOUTUBE_META_CHANGED = "com.android.youtube.metachanged";

        static final String ANDROID_META_CHANGED = "com.android.music.metachanged";
        static final String ANDROID_PLAY_STATE_CHANGED = "com.android.music.playstatechanged";
        static final String ANDROID_UPDATE_PROGRESS = "com.android.music.updateprogress";
        static final String ANDROID_MUSIC_SERVICE_COMMAND = "com.android.music.musicservicecommand";
        static final String SEC_META_CHANGED = "com.sec.android.app.music.metachanged";
        static final String APOLLO_META_CHANGED = "com.andrew.apollo.metachanged";
        static final String FM_META_CHANGED = "fm.last.android.metachanged";
        static final String SAMSUNG_META_CHANGED = "com.samsung.sec.android.MusicPlayer.metachanged";

        // SoundCloud
        static final String SOUNDCLOUD_META_CHANGED = "com.soundcloud.android.metachanged";
        static final String SOUNDCLOUD_PLAYCURRENT = "com.soundcloud.android.playback.playcurrent";


    }

    /**
     * Registers the receiver on the React context for the listed actions, using literal strings
     * for action names that have no constant. This runs from the constructor, so
     * sharedData.reactContext must already be usable when the module is constructed.
     */
    private void filterActions()
    {
        IntentFilter iF = new IntentFilter();

        iF.addAction(BroadcastTypes.ANDROID_META_CHANGED);
        iF.addAction("com.android.music.playbackstatechanged");
        iF.addAction(BroadcastTypes.ANDROID_PLAY_STATE_CHANGED);
        iF.addAction("com.android.music.metadatachanged");
        iF.addAction("com.android.music.playbackcomplete");

        iF.addAction(BroadcastTypes.HTC_META_CHANGED);
        iF.addAction(BroadcastTypes.FM_META_CHANGED);
        iF.addAction(BroadcastTypes.SEC_META_CHANGED);
        iF.addAction(BroadcastTypes.WINAMP_META_CHANGED);
        iF.addAction(BroadcastTypes.AMAZON_META_CHANGED);
        iF.addAction(BroadcastTypes.MIUI_META_CHANGED);
        iF.addAction(BroadcastTypes.IMP_META_CHANGED);
        iF.addAction("com.sonyericsson.music.metachanged");
        iF.addAction(BroadcastTypes.RDIO_META_CHANGED);
        iF.addAction(BroadcastTypes.SAMSUNG_META_CHANGED);
        iF.addAction(BroadcastTypes.APOLLO_META_CHANGED);

        sharedData.reactContext.registerReceiver(receiver, iF);

        AudioManager ams = (AudioManager) sharedData.reactContext.getSystemService(Context.AUDIO_SERVICE);
        if (ams.isMusicActive()) {
            final Intent intent = new Intent(BroadcastTypes.ANDROID_MUSIC_SERVICE_COMMAND);
        }
    }

    public SongModuleCallback callback;
    /**
     * The receiver's copy is the one that fires on broadcasts, and the module field only mirrors
     * it; a replacement callback affects later broadcasts only.
     */
    public void setCallBack(SongModuleCallback callback)
    {
        this.callback = callback;
        receiver.callback = callback;
    }
    public SongJavaModule()
    {
        // Assigned before filterActions registers the receiver, because the receiver ignores every
        // broadcast while its songResponse is null.
        receiver.songResponse = songResponse;
        filterActions();
    }


    /**
     * Only albumid, album, artist and song_name filter the query, and each present key adds one
     * "column=?" clause. For example, albumid 12 and artist "A" give "album_id=? and artist=?"
     * with args {"12","A"}. An albumid of -1 counts as absent.
     */
    public String getArtworkURL(ReadableMap params)
    {
          int id = params.hasKey("albumid") ? params.getInt("albumid") : -1;
          String album = params.hasKey("album") ? params.getString("album") : null;
          String track = params.hasKey("track") ? params.getString("track") : null;
          String title = params.hasKey("song_name") ? params.getString("song_name") : null;
          String artist = params.hasKey("artist") ? params.getString("artist") : null;
          List<String> queryArray = new ArrayList<>();
          List<String> queryValues = new ArrayList<>();
          if (id != -1) { queryArray.add("album_id=?"); queryValues.add(String.valueOf(id)); }
          if (album != null) { queryArray.add("album=?"); queryValues.add(album); }
          if (artist != null) { queryArray.add("artist=?"); queryValues.add(artist); }
          if (title != null) { queryArray.add("title=?"); queryValues.add(title); }

          String querystring = TextUtils.join(" and ", queryArray);
          // Converts the Object[] returned by toArray into the String[] that query expects,
          // keeping the same order as the clauses.
          String[] querySelectionArgs = Arrays.copyOf(queryValues.toArray(), queryValues.toArray().length, String[].class);

          ContentResolver resolver = sharedData.mainActivity.getContentResolver();
          Cursor cursor = resolver.query(
              MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
              new String[] {MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.ARTIST},
              querystring,
              querySelectionArgs,
              null);

          // Only the first matching row is used; its album id selects the artwork.
          if (cursor.moveToFirst()) {
              int albumId = cursor.getInt(
                      cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID));
              // Closed before the file access; the isClosed check at the end avoids closing it a
              // second time.
              cursor.close();
              try {
                  Uri albumArtUri = Uri.parse("content://media/external/audio/albumart");
                  Uri uri = ContentUris.withAppendedId(albumArtUri, albumId);
                  ParcelFileDescriptor pfd = sharedData.reactContext.getContentResolver().openFileDescriptor(uri, "r");
                  if (pfd != null) {
                     pfd.close();
                     return uri.toString();
                  }
              } catch(Exception e) {
                  // Any failure while opening the art is logged and falls through to return null.
                  Log.i(TAG, "getArtworkURL: " + e);
              }
          }
          // Covers the no-match path, where the cursor was never closed above.
          if (!cursor.isClosed()) { cursor.close(); }
          return null;
    }
  }
