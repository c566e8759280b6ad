/*
 * Shows this screen's playlist and plays its tracks through the audio cache. At start it asks the
 * playlist manager to load the playlist file; if the manager answers PLAYLIST_NOT_LOADED, it
 * builds the playlist from resource arrays and saves it. It also starts and binds
 * AudioCacheService and makes cacheFilename() the current cache file. A tapped track plays at once
 * from its cached file, or is downloaded with an autoplay PendingIntent that brings ACTION_PLAY
 * back through onNewIntent. A long press shows dialog 3 while TrackLoader reads the tags, and the
 * callbacks fill the fields that dialog 2 shows; subclasses swap in their own hooks.
 */
package com.brilaRia.aghanimasnawa;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Audio player screen: lists the tracks of its playlist, plays a tapped track through the audio
 * cache and shows a long-pressed track's details. The other player screens extend it with their
 * own playlist manager, tracks, dialog fields and callbacks.
 */
public class AudioplayerActivity extends Activity {

    /**
     * Sent back by the audio cache through the autoplay PendingIntent once a track is downloaded.
     */
    static final String ACTION_PLAY = "com.brilaRia.aghanimasnawa.Audioplayer.action.PLAY";
    /**
     * Holds the track location the autoplay intent was made for, so onNewIntent can ignore a
     * download that finishes after another track was picked.
     */
    static final String EXTRA_URI = "com.brilaRia.aghanimasnawa.extra.FROM_URI";

    // Dialog 2 shows these; the callbacks fill them.
    String lastErrorMessage;
    String dialogTitle;
    String dialogArtist;
    String dialogAlbum;
    String dialogGenre;
    String dialogComment;
    String dialogLocation;
    /**
     * Cleared when dialog 2 is dismissed, through onTrackInfoDismissed.
     */
    boolean trackInfoShown;

    /**
     * Adapter positions and currentTrack index into this list, which PlaylistReceiver replaces
     * whole on each playlist broadcast.
     */
    final List<AudioItem> tracks = new ArrayList<>();
    RecyclerView trackList;
    View spinner;
    AudioCacheService cacheService;
    MediaPlayer mediaPlayer;
    /**
     * -1 means no track has been picked; onNewIntent checks this before indexing tracks.
     */
    int currentTrack = -1;
    private final PlaylistReceiver playlistReceiver = new PlaylistReceiver();
    private final CacheConnection cacheConnection = new CacheConnection();

    //////////////////////////////////////////////////////////////////
    //
    // What each screen sets for itself
    //
    //////////////////////////////////////////////////////////////////

    /**
     * The start of the playlist manager's action and broadcast names.
     */
    String managerPrefix() {
        // The broadcast and action suffixes such as "broadcast.PLAYLIST_LOADED" and
        // "action.EXPAND" are appended directly to this prefix, so it must end in a dot.
        return "com.brilaRia.aghanimasnawa.Audioplayer_1585524993_bae6fb4aec.PlaylistManager.";
    }

    /**
     * The start of the playlist manager's extra names.
     */
    String extraPrefix() {
        // expandPlaylist appends names such as "FILENAME" and "FILES_RES_ID" to this prefix.
        return "com.brilaRia.aghanimasnawa.PlaylistManager.extra.";
    }

    Class<?> managerClass() {
        return AudioplayerPlaylistManager.class;
    }

    Intent createLoadIntent() {
        // The manager loads playlistFilename(), the same file that expandPlaylist asks it to save
        // to, so a built playlist is found on the next start.
        return AudioplayerPlaylistManager.createLoadIntent(this, playlistFilename());
    }

    Playlist getPlaylist() {
        return AudioplayerPlaylistManager.getCurrentPlaylist();
    }

    void setPlaylist(Playlist playlist) {
        AudioplayerPlaylistManager.setCurrentPlaylist(playlist);
    }

    String playlistFilename() {
        return "audioplayer.playlist";
    }

    String cacheFilename() {
        // Made current in onServiceConnected, so each screen keeps its own cache map and file.
        return "audioplayer.cache";
    }

    /**
     * The files, titles, descriptions and track types of this screen's tracks.
     */
    int[] trackArrays() {
        // The order counts: expandPlaylist sends index 0 as files, 1 as titles, 2 as descriptions
        // and 3 as track types.
        return new int[] {R.array.audioplayer_files, R.array.audioplayer_titles,
                          R.array.audioplayer_descriptions, R.array.audioplayer_track_types};
    }

    TrackLoader.ResultCallback newResultCallback(AudioItem item) {
        return new AudioplayerResultCallback(this, item);
    }

    TrackInfoListener newTrackInfoListener(AudioItem item) {
        return new AudioplayerTrackInfoListener(this, item);
    }

    Runnable newItemInfoRunnable(AudioItem item) {
        return new AudioplayerItemInfoRunnable(this, item);
    }

    Runnable newNoInfoRunnable() {
        return new AudioplayerNoInfoRunnable(this);
    }

    /**
     * The lines of dialog 2.
     */
    String[] trackInfoLines() {
        return new String[] {
            line(R.string.track_artist, dialogArtist),
            line(R.string.track_album, dialogAlbum),
            line(R.string.track_genre, dialogGenre),
            line(R.string.track_comment, dialogComment),
            line(R.string.track_location, dialogLocation)};
    }

    String dialogHeading() {
        return dialogTitle;
    }

    void onTrackInfoDismissed() {
        trackInfoShown = false;
    }

    /**
     * One labelled line of dialog 2; a field with no value shows blank.
     */
    final String line(int labelId, String value) {
        // The value is the format argument of the label string; null becomes "" so the line shows
        // blank instead of "null".
        return getString(labelId, (value != null) ? value : "");
    }

    //////////////////////////////////////////////////////////////////
    //
    // Lifecycle
    //
    //////////////////////////////////////////////////////////////////

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        spinner = findViewById(R.id.spinner);
        trackList = findViewById(R.id.track_list);
        // A single column, so the grid manager lays the rows out as a plain list.
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        trackList.setAdapter(new TrackAdapter());
        // The receiver is registered before the load is started, so the manager's answer cannot
        // come before there is anyone to receive it.
        IntentFilter filter = new IntentFilter(managerPrefix() + "broadcast.PLAYLIST_LOADED");
        filter.addAction(managerPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(managerPrefix() + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(createLoadIntent());
        // Started as well as bound, so downloads go on after the screen unbinds.
        Intent cacheIntent = new Intent("com.brilaRia.aghanimasnawa.AudioCache.action.START", null,
                                        this, AudioCacheService.class);
        startService(cacheIntent);
        // cacheService stays null until onServiceConnected runs.
        bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Plays only when the intent names the track still selected; an intent for an earlier pick
        // is dropped.
        if (ACTION_PLAY.equals(intent.getAction()) && currentTrack >= 0 &&
            tracks.get(currentTrack).location.equals(intent.getStringExtra(EXTRA_URI))) {
            // Plays the path the cache recorded for the track when its download finished.
            play(cacheService.getFilePath(tracks.get(currentTrack).location));
        }
    }

    @Override
    protected void onDestroy() {
        releaseMediaPlayer();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        // Only unbinds: the service was also started, so it keeps running and finishing downloads.
        unbindService(cacheConnection);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Picking the item starts SettingsActivity through the attached intent.
        menu.add(R.string.settings).setIntent(new Intent(this, SettingsActivity.class));
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Id 2 is the track details dialog; id 3 is the wait dialog shown while tags are read.
        if (id == 2) {
            AlertDialog dialog = new AlertDialog.Builder(this).
                setTitle(dialogHeading()).
                setMessage(String.join("\n", trackInfoLines())).
                setPositiveButton(android.R.string.ok, null).
                create();
            // Built anew for each track, from the fields the callbacks just filled.
            dialog.setOnDismissListener(d -> {
                onTrackInfoDismissed();
                // Removing it makes the next showDialog(2) call onCreateDialog again instead of
                // reusing the old dialog.
                removeDialog(2);
            });
            return dialog;
        }
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.reading_track_info));
            dialog.setIndeterminate(true);
            return dialog;
        }
        // Any other id gets the Activity's default.
        return super.onCreateDialog(id);
    }

    //////////////////////////////////////////////////////////////////
    //
    // Playback
    //
    //////////////////////////////////////////////////////////////////

    /**
     * Plays a cached track from its file at once. Any other track is downloaded first, with the
     * spinner shown, and played when the cache's autoplay intent comes back.
     */
    void playTrack(int position) {
        // Releasing the old player first stops the previous track before the new one is chosen.
        releaseMediaPlayer();
        currentTrack = position;
        highlightCurrentTrack();
        String uri = tracks.get(position).location;
        // isCached only reports that a download finished, so the file is also checked; a deleted
        // file leads to a new download.
        if (cacheService.isCached(uri) && new File(cacheService.getFilePath(uri)).exists()) {
            play(cacheService.getFilePath(uri));
            return;
        }
        showSpinner();
        Intent intent = new Intent(ACTION_PLAY, null, this, getClass());
        intent.putExtra(EXTRA_URI, uri);
        // Using the position as request code keeps a separate PendingIntent per track, since these
        // intents differ only in their extras; FLAG_UPDATE_CURRENT refreshes the uri of an
        // existing one.
        PendingIntent autoplayIntent = PendingIntent.getActivity(
            this, position, intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // If download answers false, the spinner is hidden again.
        if (!cacheService.download(uri, false, true, autoplayIntent)) {
            hideSpinner();
        }
    }

    private void play(String path) {
        releaseMediaPlayer();
        // Each path gets a new player; if the data source fails, the player is released and the
        // spinner hidden.
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(path);
        } catch (IOException e) {
            releaseMediaPlayer();
            hideSpinner();
            return;
        }
        mediaPlayer.setOnPreparedListener(player -> {
            hideSpinner();
            player.start();
        });
        // Preparing runs asynchronously, so the spinner stays up until the prepared listener
        // starts playback.
        mediaPlayer.prepareAsync();
    }

    void releaseMediaPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            // Nulled, so a second release call, such as in play or onDestroy, does nothing.
            mediaPlayer = null;
        }
    }

    void showSpinner() {
        spinner.setVisibility(View.VISIBLE);
    }

    void hideSpinner() {
        spinner.setVisibility(View.GONE);
    }

    void highlightCurrentTrack() {
        // A full rebind updates both the old and the new selected row.
        trackList.getAdapter().notifyDataSetChanged();
    }

    //////////////////////////////////////////////////////////////////
    //
    // Track info
    //
    //////////////////////////////////////////////////////////////////

    /**
     * Reads the track's tags, from its cached file when there is one, while dialog 3 waits.
     */
    void showTrackInfo(AudioItem item) {
        // The wait dialog is shown first, because a missing source runs the no-info runnable at
        // once.
        showDialog(3);
        String source = item.location;
        if (source != null && cacheService != null && cacheService.isCached(source)) {
            source = cacheService.getFilePath(source);
        }
        // A null or empty location cannot be read, so the screen shows it has no details.
        if (source == null || source.length() <= 0) {
            newNoInfoRunnable().run();
            return;
        }
        TrackLoader.ResultCallback callback = newResultCallback(item);
        // Wraps the screen's callback so that an error also shows what the item itself holds,
        // after the callback has the message.
        new TrackLoader(source, new TrackLoader.ResultCallback() {
            @Override
            public void onResult(ResultData result) {
                callback.onResult(result);
            }

            @Override
            public void onError(String message, int code) {
                // The screen keeps the message; the dialog shows what the item itself knows.
                callback.onError(message, code);
                newItemInfoRunnable(item).run();
            }
        }).execute();
    }

    void setTrackInfo(AudioItem item, ResultData result) {
        // Passes the tags in result to this screen's track info listener for item.
        newTrackInfoListener(item).onTrackInfo(result.trackInfo);
    }

    //////////////////////////////////////////////////////////////////
    //
    // Playlist and cache
    //
    //////////////////////////////////////////////////////////////////

    /**
     * A playlist that was never saved is built from the screen's own arrays and saved, so the
     * next start loads it.
     */
    void expandPlaylist() {
        // Each build gets a new random id and the screen title.
        setPlaylist(new Playlist(UUID.randomUUID().toString(), getTitle().toString()));
        int[] arrays = trackArrays();
        Intent intent = new Intent(managerPrefix() + "action.EXPAND", null, this, managerClass());
        intent.putExtra(extraPrefix() + "FILES_RES_ID", arrays[0]);
        intent.putExtra(extraPrefix() + "TITLES_RES_ID", arrays[1]);
        intent.putExtra(extraPrefix() + "DESCRIPTIONS_RES_ID", arrays[2]);
        intent.putExtra(extraPrefix() + "TRACK_TYPES_RES_ID", arrays[3]);
        intent.putExtra(extraPrefix() + "FILENAME", playlistFilename());
        // Has the manager write the expanded playlist to playlistFilename() for later starts.
        intent.putExtra(extraPrefix() + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    class PlaylistReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // PLAYLIST_LOADED and PLAYLIST_EXPANDED both copy the current playlist's tracks; a
            // null playlist leaves the list as it is.
            if ((managerPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                expandPlaylist();
            } else if (getPlaylist() != null) {
                tracks.clear();
                tracks.addAll(getPlaylist().tracks);
                trackList.getAdapter().notifyDataSetChanged();
            }
        }
    }

    class CacheConnection implements ServiceConnection {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The type argument of LocalBinder is erased at run time, so the cast cannot be
            // checked.
            cacheService = ((LocalBinder<AudioCacheService>)binder).getService();
            // Runs on every connection; the service loads the file when it is not in memory.
            cacheService.setCurrentFile(cacheFilename());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // showTrackInfo checks for null; until the next connection, the other uses of
            // cacheService have no service.
            cacheService = null;
        }
    }

    class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackHolder(LayoutInflater.from(parent.getContext()).
                                   inflate(R.layout.track_row, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            AudioItem item = tracks.get(position);
            holder.title.setText(item.title);
            holder.description.setText(item.description);
            // Only the current track's row is marked selected; highlightCurrentTrack rebinds the
            // rows after each pick.
            holder.itemView.setSelected(position == currentTrack);
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }

    class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        TrackHolder(View view) {
            super(view);
            title = view.findViewById(R.id.track_title);
            description = view.findViewById(R.id.track_description);
            // The position is read at click time, so it matches the list after any change.
            view.setOnClickListener(v -> playTrack(getAdapterPosition()));
            view.setOnLongClickListener(v -> {
                showTrackInfo(tracks.get(getAdapterPosition()));
                return true;
            });
        }
    }
}
