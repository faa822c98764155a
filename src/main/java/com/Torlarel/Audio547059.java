/*
 * Runs a screen that lists the tracks of one playlist, plays them through a bound AudioService,
 * and shows mini controls: play and pause, previous and next, shuffle, repeat, a seek bar, times
 * and a title. The playlist is either built straight from array resources in onCreate or, when it
 * is expandable, loaded or expanded by Audio547059_PlaylistManager, which answers through local
 * broadcasts that PlaylistManagerReceiver handles. onStart binds AudioService and
 * AudioCacheService and registers four receivers; onStop may save the playlist, then unbinds and
 * unregisters, so the receivers only live between those two calls. A background CacheTask
 * reconciles each row's cache state with the files on disk and with the service's current track. A
 * per-track context menu leads to ringtone setting through a two-stage permission flow, to
 * sharing, or to a track-info dialog filled by asynchronous metadata tasks.
 */
package com.Torlarel;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements the control-button click listener and both PlaylistAdapter listener interfaces
 * itself, so the adapter's callbacks land in onTrackSelected and onCreateTrackMenu on this same
 * instance.
 */
public class Audio547059 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * One checker shared by every instance; isParentReachable asks it with the key "material".
     */
    private static AndromoActivity.ParentActivityChecker parentChecker = new AndromoActivity.ParentActivityChecker();
    protected RecyclerView recyclerView;

    /**
     * -1 means not yet resolved. onCreate fills it once with the theme index, and both share
     * actions use it for the fallback text that names the theme when no track text is available.
     */
    int shareThemeStyle = -1;
    protected LinearLayoutManager listLayoutManager;
    /**
     * Setting type (1 ringtone, 2 notification, 3 alarm) and playlist position of a ringtone
     * request that is waiting on a permission. Both are -1 when nothing is waiting, and every path
     * that ends the request resets the two together.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionPosition = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The list shown in the RecyclerView. It can be swapped for the service's own instance when
     * both describe the same list, or for the list the manager loads or expands. It is null while
     * an expandable list is still loading, so most users check it first.
     */
    private Playlist playlist;

    private Toast toast = null;

    private StatusListener statusListener;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioReceiver;

    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    private int selectedIconColor = 0xdfffffff;    // partially transparent white
    /**
     * Tint for the shuffle and repeat indicators when they are off. applyToolbarColors derives it
     * from selectedIconColor through the toolbar theme.
     */
    private int unselectedIconColor = 0xdfffffff;
    private int toolbarColor;

    /**
     * boundToService turns true only in onServiceConnected. bindRequested stops onStart from
     * calling bindService again while a bind is still in flight. onStop clears both, so the next
     * onStart binds afresh.
     */
    private boolean boundToService = false;
    private AudioService audioService;
    private boolean bindRequested = false;

    /**
     * Set by cacheConnection and null until that bind completes. The context-menu cache actions
     * fall back to sending intents to AudioCacheService while it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * Switches for the context-menu entries. All start true, so onCreateTrackMenu offers every
     * action; the ringtone entry still needs a phone.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    private boolean showShareAction = true;
    /**
     * True when restoreFromResources reports that the tracks need the playlist manager. The list
     * then arrives through the PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcasts, and onStop and
     * onRestart save it or refresh it. Kept in the saved state because onCreate skips recomputing
     * it while the manager is busy.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once playlist and service are both available. onCreate sets it
     * to false, so only code that sets it true again can start this.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;

    /**
     * The last title passed to setTrackTitle. It is saved across recreation and compared with the
     * no_track string to tell whether a real title is on screen.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;

    /**
     * The visibility the blink runnable applies next; it flips after every run.
     */
    private boolean blinkVisible = false;
    /**
     * Each run shows or hides the current-time view in turn, which gives the blink used while
     * playback is paused. stopBlink stops the controller and forces the view back to visible, so
     * the time never stays hidden.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkVisible)
                    timeCurrentView.setVisibility(View.VISIBLE);
                else
                    timeCurrentView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * refreshMenuItem is null until onCreateOptionsMenu keeps the refresh item.
     * startProgressWhenReady records a spinner request made before the menu existed.
     * needRefreshAction decides whether the refresh item survives menu creation at all.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    /**
     * Handler for posting work to the main loop.
     */
    private final Handler mainHandler = new Handler();

    /**
     * At most one task runs: startCacheTask cancels the previous one before starting another, and
     * onStop cancels it.
     */
    private CacheTask cacheTask;
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Text shown by the track-info dialog (id 2). Kept in fields and in the saved state so that
     * onPrepareDialog can rebuild the dialog after the activity is recreated.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The item whose info is being fetched while progress dialog 3 is showing. It is saved as
     * GettingTrackInfo, so onCreate knows a fetch was under way and onPrepareDialog can start it
     * again.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata task. The progress dialog's cancel listener and onDestroy cancel it.
     */
    AsyncInfo pendingTask;
    /**
     * Uri that isNewHtml compares with: a live item whose uri equals it skips the metadata fetch
     * and shows its info with empty stream data. It is volatile so that a write made on one thread
     * is seen by the others.
     */
    volatile String lastBadHtml;

    /**
     * Rotation read in onCreate; stays -1 when no display was returned.
     */
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack extra, -1 for none. The first of refreshPlaylistView or
     * onServiceConnected that has both a playlist and a bound service consumes it and resets it to
     * -1.
     */
    private int pendingAutoPlayIndex = -1;

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio547059_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio547059_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            // Replaces the stub with the controls layout. With NO_ID as the inflated id, the
            // inflated view keeps the id from its own layout, which onToolbarSwatchReady looks up
            // as music_controls. The stub is hidden if inflation returns nothing.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View bottomView = stub.inflate();
            if(bottomView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields because setPlayButtonVisibility toggles
        // them on every state change; the other buttons are only wired to this listener.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // set shuffle mode indicator
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // set repeat mode indicator
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row size changes do not change the RecyclerView's own size, so adapter updates skip a
        // full relayout.
        recyclerView.setHasFixedSize(true);
        listLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(listLayoutManager);

        // Resolved only once per instance, since the field starts at -1.
        if (shareThemeStyle == -1) {
            shareThemeStyle = ResourceHelper.getThemeIndex(this);
        }

        // Becomes true when a metadata fetch was under way at save time; together with
        // showingTrackInfo it forces a fresh playlist load below.
        boolean showTrackInfo = false;
        if (savedInstanceState != null) {
            final Bundle state = savedInstanceState;

            // Reads back the keys that onSaveInstanceState writes, including the odd key
            // "LastBad7Html". A mismatched key silently yields null, false or 0.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                showTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = state.getString("TrackInfoAlbum");
            trackInfoArtist = state.getString("TrackInfoArtist");
            trackInfoYear = state.getString("TrackInfoYear");
            trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            trackInfoDescription = state.getString("TrackInfoDescription");

            trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Puts the restored title back on screen; setTrackTitle also stores it into statusText
            // again.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Refresh-menu flags are restored because onCreateOptionsMenu runs after onCreate and
            // needs them to keep the refresh item and its spinner.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The AutoPlayTrack extra chooses a track to start automatically once the playlist and
            // service are ready; -1 when it is absent.
            pendingAutoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play of track 0 is off at creation; only an explicit index from the intent starts a
        // track.
        autoPlayPending = false;

        // While the manager is already loading or expanding, starting another load would race with
        // it, so the list is left to arrive through PlaylistManagerReceiver.
        if (!Audio547059_PlaylistManager.isLoadingOrExpanding(this)) {
            // restoreFromResources reports whether the track resources describe a list that must
            // be expanded or loaded by the manager rather than built directly.
            playlistExpandable = Playlist.restoreFromResources(this, R.array.Audio547059_track_types, R.array.Audio547059_track_files);
            if (playlistExpandable) {
                // Max age is 0 when track info is showing or being fetched, otherwise
                // 60*60*24*1000 = 86,400,000 ms, one day. The manager receives it as the
                // MAX_AGE_MILLISECS extra.
                needRefreshAction = true;
                // Load the playlist. It will be displayed after loading.
                loadPlaylist(showingTrackInfo || showTrackInfo ? 0 : 60 * 60 * 24 * 1000L);
            } else {
                // Create a playlist from the track resources
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The storageKey and ownerClass must match those set in expandPlaylist, because
                // isSamePlaylist compares lists across service restarts.
                builder.storageKey = "Audio547059/playlist_1";
                // Builds the items from four parallel arrays: files, titles, descriptions and
                // track types.
                Playlist.PlaylistBuilder tracksBuilder = builder.withResources(this, R.array.Audio547059_track_files,
                        R.array.Audio547059_track_titles, R.array.Audio547059_track_descriptions,
                        R.array.Audio547059_track_types);

                tracksBuilder.type = Playlist.PlaylistType.AUTOMATIC;
                // Shuffle and repeat come from the saved preferences first, so the list starts in
                // the modes the user last picked.
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();

                tracksBuilder.ownerClass = this.getClass().getName();
                playlist = tracksBuilder.build();

                // The list exists at once here, so it is shown immediately, which also starts the
                // cache task and any pending auto-play.
                refreshPlaylistView();
            }
        } else {
            // After recreation the flags came from the saved state, so they are recomputed only on
            // a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.restoreFromResources(this, R.array.Audio547059_track_types, R.array.Audio547059_track_files);

                needRefreshAction = playlistExpandable;
            }

            // Shows the refresh spinner, or defers it until the menu exists, while an expansion is
            // running.
            if (Audio547059_PlaylistManager.isExpanding(this)) {
                showRefreshing();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Insert ads
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, adLayout);

        // A null display leaves displayRotation at -1.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means no swatch color yet, so the theme colors are used.
        applyToolbarColors(-1);
    }

    private void applyToolbarColors(int swatchTextColor) {
        // With -1 the selected color comes from the toolbar theme's primary color, or stays at its
        // current value if no toolbar theme is set; any other value is a swatch text color taken
        // as is.
        if (swatchTextColor == -1) {
            int toolbarThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                selectedIconColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeForId(this, toolbarThemeId));
            }
        } else {
            selectedIconColor = swatchTextColor;
        }

        // The unselected color starts equal to the selected one and is replaced by the theme's
        // inactive variant when a toolbar theme exists.
        unselectedIconColor = selectedIconColor;
        int toolbarThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            unselectedIconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeForId(this, toolbarThemeId),
                    selectedIconColor);
        }

        // Play, pause, previous and next and the three texts take the selected color; shuffle and
        // repeat take the unselected color until updateShuffleIndicator and updateRepeatIndicator
        // re-tint them for their modes.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(selectedIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(selectedIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(selectedIconColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(selectedIconColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(selectedIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(selectedIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(unselectedIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(unselectedIconColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(selectedIconColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int color, int swatchTextColor) {
        // A color of -1 leaves the controls background as it is; the icon colors are reapplied
        // either way.
        if (color != -1) {
            toolbarColor = color;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(swatchTextColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    private static String getEventName() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // create the connection to the audio service
        if (!boundToService && !bindRequested) {
            // Both services are bound in the same step, gated only by the audio service flags.
            // bindRequested is set first so a second onStart before onServiceConnected does not
            // bind again.
            bindRequested = true;
            Intent intent = new Intent("com.Torlarel.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.Torlarel.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Create broadcast receiver to receive audio state changes.
        if (audioReceiver == null) {
            // Playback broadcasts from the service: state, now-playing text, position, track
            // change and error.
            IntentFilter filter = new IntentFilter("com.Torlarel.broadcast.STATE_CHANGED");
            filter.addAction("com.Torlarel.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.Torlarel.broadcast.POSITION_CHANGED");
            filter.addAction("com.Torlarel.broadcast.TRACK_CHANGED");
            filter.addAction("com.Torlarel.broadcast.ERROR");
            // Local broadcasts reach only this process; the default category has to match the
            // category the sender puts on its intents.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // Create broadcast receiver to receive ringtone state changes.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Torlarel.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.Torlarel.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Create broadcast receiver to receive playlist changes.
        if (playlistReceiver == null) {
            // Manager results for this activity's list, whose action names carry the Audio547059
            // prefix.
            IntentFilter filter = new IntentFilter("com.Torlarel.Audio547059.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.Torlarel.Audio547059.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.Torlarel.Audio547059.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.Torlarel.Audio547059.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.Torlarel.Audio547059.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Create broadcast receiver to redraw the rows when their cache state changes or the cache
        // file is loaded (a load sends no state changes).
        if (cacheReceiver == null) {
            // Cache status changes and cache file loads both lead to a full row redraw.
            IntentFilter filter = new IntentFilter("com.Torlarel.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.Torlarel.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // Until the service connects this draws the idle state; onServiceConnected calls
        // updatePlaybackUi again with the service available.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        // onRestart only follows an onStop, which may have saved the list, so an expandable list
        // is refreshed: EXPANDED status starts a new expansion and SAVED reloads with a one-day
        // max age.
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.resume();
            PlaylistStatus playlistStatus = Audio547059_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(60 * 60 * 24 * 1000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves scroll position and playback state on every pause, so it survives whatever happens
        // after the screen leaves the front.
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Insert ads
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, adLayout);
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // Skips saving while the manager is already saving or expanding, so two writes of the
            // playlist file do not overlap.
            if (!Audio547059_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Both connections are unbound under the audio flag because onStart bound them together.
        if (boundToService) {
            unbindService(serviceConnection);
            unbindService(cacheConnection);
            boundToService = false;
            bindRequested = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Dropping the cached views makes the next setTrackTitle and updatePlaybackUi look them up
        // again in the current layout.
        trackTitleView = null;
        seekBar = null;
        hideRefreshing();
    }

    @Override
    public void onDestroy() {
        // A metadata task still running would otherwise deliver its result to a destroyed
        // activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is in progress; onPause clears the flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saving the pending item lets onCreate and onPrepareDialog restart the fetch after
        // recreation.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view at save time, so a reopened dialog
        // returns to where the user was reading.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // The refresh-menu and playlist flags are saved because onCreate does not recompute them
        // while the manager is busy.
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private void expandPlaylist() {
        // Asks the manager to rebuild the list from the track resources and then save it. A fresh,
        // empty playlist with the same storage key, owner class and modes as in onCreate is
        // stashed first.
        Intent intent = new Intent("com.Torlarel.Audio547059.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio547059_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.storageKey = "Audio547059/playlist_1";
        builder.type = Playlist.PlaylistType.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = this.getClass().getName();

        Playlist newPlaylist = builder.build();
        // The manager picks up the stashed list through this static setter; it is set before
        // startService so it is already there when the intent is delivered.
        Audio547059_PlaylistManager.setPlaylist(newPlaylist);

        // Resource ids of the four parallel arrays are sent so the manager can read the same
        // tracks that onCreate would use.
        intent.putExtra("com.Torlarel.PlaylistManager.extra.FILES_RES_ID", R.array.Audio547059_track_files);
        intent.putExtra("com.Torlarel.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio547059_track_titles);
        intent.putExtra("com.Torlarel.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio547059_track_descriptions);
        intent.putExtra("com.Torlarel.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio547059_track_types);
        intent.putExtra("com.Torlarel.PlaylistManager.extra.FILENAME", "Audio547059_playlist.json");
        intent.putExtra("com.Torlarel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // The spinner stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
        showRefreshing();
    }

    // Runs the cache task for the current list, in place of any task still running.
    private void startCacheTask() {
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheTask();
        // The task reads this activity's fields from its background thread, so the reference has
        // to be set before execute.
        cacheTask.activity = this;
        cacheTask.execute();
    }

    private void refreshPlaylistView() {
        // Shows the current playlist, creating the adapter on first use and handing the new list
        // to it afterwards. It then restores the scroll position, restarts the cache task, and
        // settles any pending auto-play once the service is bound.
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio547059));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();
        startCacheTask();

        if (playlist != null && audioService != null) {
            // Auto-play fires only when the service is stopped, or paused on another list, so it
            // never interrupts this list's own paused track. For example, pendingAutoPlayIndex 3
            // with the service paused on this same list plays nothing, yet the index is still
            // cleared to -1.
            if (pendingAutoPlayIndex >= 0) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(pendingAutoPlayIndex);
                }
                pendingAutoPlayIndex = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    @Override
    public final void onTrackSelected(int position) {
        // The adapter may report -1 for a tap on no valid row.
        if (position < 0)
            return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    private void playTrack(int index) {
        // The list's cursor is moved first, so the service receives the list already pointing at
        // the chosen track.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The item is looked up through the adapter, so without an adapter or with an out-of-range
        // index nothing is sent to the service.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            // The track to play comes from the TRACK_INDEX extra. startIndex and autoplay are
            // reset so the service does not start another track on its own.
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // The play action and service class come from the bound instance, and the index
            // travels as the TRACK_INDEX extra.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.Torlarel.extra.TRACK_INDEX", index);
            startService(intent);

            // Forces setTrackTitle to look the title view up again before its next write.
            trackTitleView = null;

            // If the connection dropped, binding with the same play intent reconnects, and
            // onServiceConnected then redraws the controls.
            if (!boundToService) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private SharedPreferences getAudioPreferences() {
        // Private preferences file holding REPEAT_MODE and PLAYLIST_MODE as enum names; they apply
        // to the whole app, not to one playlist.
        return getSharedPreferences("com.Torlarel.AudioActivity", Context.MODE_PRIVATE);
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Pushes the mode to the service, the local list, the indicator and the preferences file
        // in that order, then optionally shows a toast. An empty or null message shows nothing.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes the value before returning, so the getRepeatMode call in
                // onPrepareOptionsMenu already sees the new mode.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Setting SHUFFLE reshuffles the local list at once; SEQUENTIAL only changes the mode
        // field.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlayList = audioService != null ? audioService.getPlaylist() : null;

        if (servicePlayList != null) {
            servicePlayList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is reshuffled only when it holds different items from the local
                // one, or when there is no local list. After onServiceConnected adopts the
                // service's instance the two are the same object, and the shuffle above already
                // covered it.
                boolean resetShuffle = playlist != null ? !servicePlayList.hasSameItems(playlist) : true;
                if (resetShuffle) {
                    servicePlayList.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The saved preference wins. getSavedRepeatMode falls back to OFF when nothing was stored
        // and returns null only without a preferences object, so the list and service fallbacks
        // below run only in that case.
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same precedence as getRepeatMode, with SEQUENTIAL as the stored default.
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            // valueOf throws IllegalArgumentException if the stored string is not a RepeatMode
            // name.
            return Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        return null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            // valueOf throws IllegalArgumentException if the stored string is not a ShuffleMode
            // name.
            return Playlist.ShuffleMode.valueOf(
                    preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return null;
    }

    private void restoreListPosition() {
        // Uses this activity's own preferences file (getPreferences), not the shared audio one. A
        // stored listIndex of 12 scrolls row 12 into view; with nothing stored it scrolls to row
        // 0.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (listLayoutManager != null) {
                listLayoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void savePlaybackState() {
        if (listLayoutManager != null) {
            // -1 is returned when no row is fully visible, for example an empty list, and it is
            // stored as 0 so restoreListPosition always gets a valid position.
            int listIndex = listLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // The playback state and current index are written only when a playlist
                        // exists; the scroll index is written either way.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is pinned to the toolbar with a share icon, or removed entirely when
        // sharing is off.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable lists. A spinner requested before the menu
        // existed is shown now that the item is available.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshing();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // shuffle mode
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeMenu != null) {
                MenuItem checkItem;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    checkItem = shuffleModeMenu.findItem(R.id.shuffle_mode_off);
                else
                    checkItem = shuffleModeMenu.findItem(R.id.shuffle_mode_on);

                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }

        // repeat mode
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
            if (repeatModeMenu != null) {
                MenuItem checkItem = null;
                Playlist.RepeatMode mode = getRepeatMode();
                // ONE_TRACK and ALL_TRACKS have their own entries; every other mode checks the off
                // entry.
                switch (mode) {
                    case ONE_TRACK:
                        checkItem = repeatModeMenu.findItem(R.id.repeat_mode_single);
                        break;

                    case ALL_TRACKS:
                        checkItem = repeatModeMenu.findItem(R.id.repeat_mode_all);
                        break;

                    default:
                        checkItem = repeatModeMenu.findItem(R.id.repeat_mode_off);
                        break;
                }

                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // isPlayingPlaylist already checks that audioService is non-null, so isStopped is
                // only called on a bound service. Scrolls to the current row only when this list
                // is the one loaded in a service that is not stopped.
                if (isPlayingPlaylist() && !audioService.isStopped()) {
                    listLayoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }

                consumed = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before expanding, so the rebuilt list reopens at
                // the same rows.
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                consumed = true;
                break;

            // Repeat choices need a local list and count as handled only when one exists.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;

            // The shuffle choices leave consumed false, so the result comes from the superclass
            // call at the end.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.share:
                Intent intent;

                // The share text is built in three steps: the service's track title plus a
                // direct-stream uri, else the local list's current item, else a generic line
                // naming the theme.
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getTitle();
                    // The no_track placeholder is never shared as if it were a title.
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    // For a direct stream the uri is appended after a space, so whoever receives
                    // the text can open the stream itself.
                    if (currentItem != null && currentItem.isDirectStream()) {
                        if (text.length() > 0) {
                            text += " ";
                        }

                        text += currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = getListeningText(playlist.getCurrentItem());
                    }
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ResourceHelper.getThemeName(this, shareThemeStyle));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(intent);

                consumed = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                consumed = true;
                break;
        }

        // Unhandled items fall through to the superclass.
        return consumed || super.onOptionsItemSelected(item);
    }

    private boolean isPlayingPlaylist() {
        // The gate used throughout: true only when a service is bound, a local list exists, and
        // the service is playing a list that isSamePlaylist matches with the local one. Controls
        // act on the service only when this holds.
        boolean matches = audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());

        return matches;
    }

    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        // Each menu item uses the playlist position as its item id and the action as its group id:
        // 6 track info, 1 ringtone, 2 notification sound, 3 alarm sound, 4 share.
        // onContextItemSelected decodes both. An invalid position adds nothing.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                // Offer the option for the user to view track information
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled) {
                // The ringtone action is only offered on devices with a phone
                if (hasPhoneService()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }

            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Dispatches on the group id and reads the playlist position from the item id. Handled
        // groups return true and unknown groups go to the superclass.
        int itemId = item.getItemId();
        // The item id is the playlist position set in onCreateTrackMenu. -1 means none, and the
        // item goes to super.
        if (itemId != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                // view track info
                case 6: {
                    // The pending item is set before showDialog(3), because onPrepareDialog reads
                    // it to start the metadata task.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }

                // set as ringtone
                case 1:
                    if (ringtoneEnabled) {
                        // Setting a sound needs the write-settings permission first and storage
                        // permission second; without write-settings the request goes through the
                        // settings screen, whose result returns in onActivityResult.
                        if (canWriteSettings()) {
                            ensureStoragePermission(1, itemId);
                        } else {
                            ensureWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;

                // set as notification sound
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(2, itemId);
                        } else {
                            ensureWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;

                // set as alarm sound
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(3, itemId);
                        } else {
                            ensureWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;

                // share
                case 4:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        // Without a list or an item the user gets a toast and no share sheet.
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String text = getListeningText(audioItem);
                                // getListeningText always wraps its text in the listening_to
                                // string, so an empty result cannot occur here and the theme-name
                                // fallback stays unused on this path.
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                            ResourceHelper.getThemeName(this, shareThemeStyle));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                // download, then play when the download is complete
                case 11: {
                    // Download then play: a play intent for this track is wrapped in a
                    // PendingIntent and handed to the cache service, which can fire it when the
                    // download completes. Live sources are excluded because they cannot be
                    // downloaded.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.hasSource() && !audioItem.source.isLive()) {
                            // A fresh request code keeps this PendingIntent from matching one
                            // created earlier, because Android treats PendingIntents with equal
                            // intents and request codes as the same and would reuse the old one.
                            int requestId = IdGenerator.next();

                            Playlist currentPlaylist = playlist;
                            String autoplayInfo = audioItem.title;

                            Intent playIntent = new Intent("com.Torlarel.audio.action.PLAY", null,
                                    this, AudioService.class);
                            playIntent.putExtra("com.Torlarel.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.Torlarel.extra.PLAYER_TYPE", 0);

                            if (currentPlaylist != null) {
                                // The owner class identifies the list, and the manager prefix and
                                // load intent go along so the list can be reloaded from its JSON
                                // file when the play intent fires.
                                playIntent.putExtra("com.Torlarel.extra.PLAYLIST_ID", currentPlaylist.ownerClass);
                            }

                            playIntent.putExtra("com.Torlarel.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio547059_PlaylistManager.getActionPrefix());

                            if (autoplayInfo != null && (!autoplayInfo.isEmpty())) {
                                playIntent.putExtra("com.Torlarel.extra.TITLE", autoplayInfo);
                            }

                            Intent loadIntent = Audio547059_PlaylistManager.createLoadIntent(this,
                                    "Audio547059_playlist.json");
                            // The load intent is wrapped with its own fresh request code for the
                            // same reason.
                            playIntent.putExtra("com.Torlarel.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent callPlayer = PendingIntent.getService(this, requestId,
                                    playIntent, 0);

                            if (callPlayer != null) {
                                // A bound cache service gets the request directly; otherwise an
                                // intent with the uri, the autoplay flag and the PendingIntent
                                // starts the service.
                                if (cacheService != null) {
                                    cacheService.enqueueDownload(
                                            audioItem.uri, false, true,
                                            callPlayer);
                                } else {
                                    Intent cacheIntent = new Intent("com.Torlarel.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.Torlarel.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.Torlarel.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.Torlarel.extra.AUTOPLAY_INTENT", callPlayer);
                                    startService(cacheIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }

                // download
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        // Plain download without autoplay; live sources are again skipped.
                        if (audioItem != null && audioItem.hasSource() && !audioItem.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri);
                            } else {
                                // Ask the cache service to start the download.
                                Intent intent = new Intent("com.Torlarel.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.Torlarel.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.Torlarel.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                case 13: {
                    // Cancelling works only with a bound cache service; there is no intent
                    // fallback.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }

                // play
                case 14:
                // Both play groups go through playTrack, which checks the item and the service.
                case 15: {
                    playTrack(itemId);

                    getEventName();
                    getActivityTitleForAnalytics();

                    break;
                }

                // pause
                case 16: {
                    boolean isSelected = false;
                    // Pausing is allowed only when the service is playing this list and the chosen
                    // row is the current track, so pausing from another row does nothing.
                    if (audioService != null && playlist != null) {
                        Playlist audioPlaylist = audioService.getPlaylist();
                        boolean matches = playlist.isSamePlaylist(audioPlaylist);
                        if (matches) {
                            isSelected = playlist.isCurrent(itemId);
                        }

                        if (isSelected) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }

                // stop
                case 17: {
                    boolean isSelected = false;
                    if (audioService != null && playlist != null) {
                        Playlist audioPlaylist = audioService.getPlaylist();
                        boolean matches = playlist.isSamePlaylist(audioPlaylist);
                        if (matches) {
                            isSelected = playlist.isCurrent(itemId);
                        }

                        if (isSelected) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }

                // Reset the playback position back to the beginning of the track.
                case 18: {
                    // Rewinding the current track also seeks the service to 0. For other rows only
                    // the stored cache progress is reset, which needs a bound cache service. The
                    // list is redrawn only when something changed.
                    if (audioService != null && playlist != null) {
                        boolean isSelected = false;
                        boolean updateTheList = false;
                        Playlist audioPlaylist = audioService.getPlaylist();
                        boolean matches = playlist.isSamePlaylist(audioPlaylist);
                        if (matches) {
                            isSelected = playlist.isCurrent(itemId);
                        }

                        if (isSelected) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setProgress(playlist.uriAt(itemId), 0);
                            }
                            updateTheList = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.uriAt(itemId), 0);
                                updateTheList = true;
                            }
                        }

                        if (updateTheList) {
                            // This will refresh the displayed data, including the progress
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                // delete
                case 19: {
                    // Deletes the cached file through the bound service, or through a DELETE
                    // intent when the service is not bound.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCache(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.Torlarel.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.Torlarel.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                default:
                    // Unknown groups with a valid position go to the superclass.
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    private void ensureStoragePermission(int settingType, int itemId) {
        // The setting type is also used as the permission request code, so
        // onRequestPermissionsResult can map code 1, 2 or 3 back to TYPE_RINGTONE,
        // TYPE_NOTIFICATION or TYPE_ALARM without extra state.
        pendingPermissionRequest = settingType;
        pendingPermissionPosition = itemId;

        // If storage access is already granted, the sound is set at once and the pending fields
        // are cleared; otherwise a rationale dialog or the system request runs first.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // Permission to write the external storage is required.

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // OK sends the real request with the stored setting type as its
                                // code. Cancel, dismissal and any other button abandon the request
                                // and reset both pending fields.
                                switch (whichButton) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio547059.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // The user does not want to continue with the ringtone
                                        // or sound setting
                                        pendingPermissionRequest = -1;
                                        pendingPermissionPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // The user does not want to continue with the ringtone or sound setting
                                pendingPermissionRequest = -1;
                                pendingPermissionPosition = -1;
                            }
                        });
            } else {
                // The callback method gets the result of the request.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        settingType);
            }
        } else {
            // Permission to write the external storage was already granted.
            switch (settingType) {
                // The three setting types map one-to-one to RingtoneManager types.
                case 1:
                    setAsRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(itemId, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionRequest = -1;
            pendingPermissionPosition = -1;
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener handler,
            DialogInterface.OnCancelListener cancelListener) {
        // One handler serves both buttons and tells them apart by whichButton. Back or an outside
        // tap goes to the cancel listener instead.
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, handler)
                .setNegativeButton(android.R.string.cancel, handler)
                .setOnCancelListener(cancelListener);

        android.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is canceled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                // If request is canceled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                // If request is canceled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingPermissionPosition = -1;
    }

    private void ensureWriteSettingsPermission(int settingType, int itemId) {
        // Explains the need and, on OK, opens the system write-settings screen for this package
        // with request code 50. The pending fields survive that round trip and are read back in
        // onActivityResult.
        pendingPermissionRequest = settingType;
        pendingPermissionPosition = itemId;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The user wants to continue with granting the permission
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: uri makes the settings screen open on this app's
                                // entry directly.
                                intent.setData(Uri.parse("package:com.Torlarel"));
                                startActivityForResult(intent, 50);

                                // The result is handled in onActivityResult.
                                return;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // The user does not want to continue with the ringtone
                                // or sound setting
                                pendingPermissionRequest = -1;
                                pendingPermissionPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // The user does not want to continue with the ringtone or sound setting
                        pendingPermissionRequest = -1;
                        pendingPermissionPosition = -1;
                    }
                });
    }

    private boolean canWriteSettings() {
        // The write-settings permission exists only from Android 6.0 (API 23); before that it is
        // treated as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    void showTrackInfo(final AudioItem newTrackItem, final PlaylistResult streamInfo) {
        // Clears the fetch state at once and posts the dialog switch to mainHandler, so the
        // dialogs change on the main loop whichever thread calls this. The posted work closes
        // progress dialog 3, fills the fields, resets the scroll to the top and shows dialog 2.
        pendingTask = null;
        pendingTrackItem = null;

        if (mainHandler != null) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // Hide the progress dialog.
                    removeDialog(3);

                    fillTrackInfo(newTrackItem, streamInfo);

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(newTrackItem.uri);
                }
            };

            mainHandler.post(runnable);
        }
    }

    private void fillTrackInfo(AudioItem newTrackItem, PlaylistResult streamInfo) {
        // PlaylistResult.empty() marks "no stream data" and is compared by reference.
        if (streamInfo != null && streamInfo != PlaylistResult.empty()) {
            // The platform line separator, "\n" on Android, separates the lines.
            String newLine = System.getProperty("line.separator");

            if (streamInfo.getDescription().length() > 0) {
                trackInfoTitle = newTrackItem.title + newLine + newLine +
                    streamInfo.getDescription();
            } else {
                trackInfoTitle = newTrackItem.title;
            }

            // online is treated as a flag: any non-zero value selects the online status text.
            trackInfoShoutcast = getString(streamInfo.online != 0 ?
                R.string.metadata_status_online : R.string.metadata_status_offline) +
                newLine +
                getString(R.string.metadata_current_listeners,
                        streamInfo.currentListeners, streamInfo.totalListeners) + newLine +
                getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + newLine +
                getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + newLine +
                getString(R.string.metadata_bitrate, streamInfo.bitrate);
        } else {
            trackInfoTitle = newTrackItem.title;
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = newTrackItem.description;
    }

    private boolean isNewHtml(String uri) {
        // Any non-null uri that differs from lastBadHtml counts as new; a null uri never does.
        return (uri != null && !uri.equals(lastBadHtml));
    }

    // The request ends with the progress dialog: no task left to cancel, no item to save.
    void resetTrackInfo() {
        pendingTask = null;
        pendingTrackItem = null;
    }

    // The dialog opens a new track's info scrolled to the top, unlike a restored dialog.
    void saveTrackInfo() {
        trackInfoScrollY = 0;
    }

    // Drops the dialog built for an earlier track, so showDialog builds it afresh from the fields.
    void refreshUi() {
        removeDialog(2);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Display track info.
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated without a parent because the dialog hosts it. The field keeps it for
                // onPrepareDialog and for reading the scroll position in onSaveInstanceState.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Closing the dialog either way clears the flag, so a later save
                                // does not restore it.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });

                dialog = builder.create();
                break;
            }

            // Get track info progress indicator with cancel button.
            case 3: {
                // An indeterminate spinner. Cancelling it stops the running task and clears the
                // pending item, so a restored activity does not fetch again.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Nothing is filled unless the dialog is meant to be showing and its view exists.
            if (showingTrackInfo && trackInfoView != null) {
                // Assign the title
                TextView textView = (android.widget.TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Assign the artist
                // Hide the artist heading if empty. 
                View view = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (android.widget.TextView) trackInfoView.findViewById(R.id.artist_text);

                // Every section below (artist, album, year, shoutcast, description) follows the
                // same rule: heading, divider and text become visible together when the field has
                // text and GONE together when it is empty or null, so no empty heading is left.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Assign the album
                // Hide the album heading if empty. 
                view = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (android.widget.TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Assign the year
                // Hide the year heading if empty. 
                view = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (android.widget.TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Assign the shoutcast data
                // Hide the information heading if empty. 
                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (android.widget.TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Assign the description
                // Hide the description heading if empty. 
                view = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (android.widget.TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Scroll to where the view used to be
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout; the ScrollView cannot
                            // scroll to an offset before its content has been measured.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            AudioItem audioItem = pendingTrackItem;
            if (audioItem != null) {
                // Live sources get stream metadata fetched from their uri. Files get file
                // metadata, read from the assets or through a local task.
                if (audioItem.source.isLive()) {
                    // A uri matching lastBadHtml skips the network fetch and shows the item with
                    // empty stream data straight away.
                    if (isNewHtml(audioItem.uri)) {
                        // Start pending task to get the stream metadata.
                        pendingTrackItem = audioItem;

                        Audio547059_PlaylistCallback callback = new Audio547059_PlaylistCallback(this, audioItem);
                        AsyncFetcher fetcher = new AsyncFetcher(callback);
                        pendingTask = fetcher;
                        fetcher.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, PlaylistResult.empty());
                    }
                } else {
                    // Start pending task to get the file metadata.
                    pendingTrackItem = audioItem;

                    Audio547059_TrackInfoCallback loadCallback = new Audio547059_TrackInfoCallback(this, audioItem);
                    // Assets are opened as file descriptors because they are not ordinary files on
                    // disk.
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(loadCallback);
                        pendingTask = assetTask;

                        try {
                            String filename = audioItem.uri;
                            // A restored dialog can come before an expandable playlist is loaded.
                            String folder = playlist != null ? playlist.audioFolder : null;
                            // The playlist's audio folder is prefixed when it is non-empty: folder
                            // "music" and file "a.mp3" give "music/a.mp3"; a null or empty folder
                            // leaves the file name alone.
                            String assetPath = folder != null && !"".equals(folder) ?
                                folder + "/" + filename : filename;

                            // openFd throws IOException when the asset cannot be opened as a
                            // descriptor; the catch below then clears the fetch state and posts a
                            // runnable for the item instead.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();

                            pendingTask = null;
                            pendingTrackItem = null;

                            // Hide the progress dialog.
                            if (mainHandler != null) {
                                mainHandler.post(new Audio547059_ShowTrackInfoRunnable(this, audioItem));
                            }
                        }
                    } else {
                        LocalInfoTask localTask = new LocalInfoTask(loadCallback);
                        pendingTask = localTask;

                        localTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                // Hide the progress dialog.
                if (mainHandler != null) {
                    // With no pending item there is nothing to fetch, so a runnable is posted to
                    // deal with the progress dialog.
                    mainHandler.post(new Audio547059_TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: // request code for ACTION_MANAGE_WRITE_SETTINGS
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingPermissionPosition != -1) {
                        ensureStoragePermission(pendingPermissionRequest,
                            pendingPermissionPosition);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingPermissionPosition = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasPhoneService() {
        boolean isPhone;

        // A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE counts as no phone.
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            int phoneType = manager.getPhoneType();
            isPhone = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        } else {
            // If the phone type cannot be determined, assume a phone.
            isPhone = true;
        }

        return isPhone;
    }

    private void setAsRingtone(int position, int ringtoneType) {
        // Checks run in this order: storage mounted, playlist present, valid item, not live, phone
        // present for ringtones. Each failure shows a toast naming the sound type; only an item
        // that passes every check reaches SetRingtoneService.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.source.isLive()) {
                        // This is live, so you cannot set this as a ringtone.
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        } else {
                            // Start the SetRingtone service to set the ringtone or alarm.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.Torlarel.SetRingtoneService.AUDIO_ITEM", item);
                            // The audio folder goes with the item so the service can locate asset
                            // tracks.
                            intent.putExtra("com.Torlarel.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                            intent.putExtra("com.Torlarel.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent); 
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        // Accepts only the three RingtoneManager types used in this file; any other value throws
        // IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts; read-only or removed storage fails the check.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private String getListeningText(AudioItem audioItem) {
        // Builds the text as title, then the available album, artist and year in parentheses, then
        // a direct-stream uri. Title "Song" with album "A" and year "1999" gives "Song (A, 1999)";
        // artist "B" and year "1999" give "Song (B, 1999)". With no title the uri alone is used.
        // The result is always wrapped in the listening_to string.
        String listeningText = "";

        if (audioItem != null) {
            listeningText = audioItem.title;
            if (listeningText != null && listeningText.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                boolean hasData = hasAlbum || hasArtist || hasYear;

                if (hasData) {
                    listeningText += " (";

                    if (hasAlbum) {
                        listeningText += album;
                        if (hasArtist) {
                            listeningText += ", " + artist;
                        }

                        if (hasYear) {
                            listeningText += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            listeningText += artist;

                            if (hasYear) {
                                listeningText += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                listeningText += year;
                            }
                        }
                    }

                    listeningText += ")";
                }

                if (audioItem.isDirectStream()) {
                    if (listeningText.length() > 0) {
                        listeningText += " ";
                    }

                    listeningText += audioItem.uri;
                }
            } else {
                listeningText = "";
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    listeningText = audioItem.uri;
                }
            }
        }

        listeningText = getString(R.string.listening_to, listeningText);
        return listeningText;
    }

    @Override
    public void onClick(View buttonView) {
        if (buttonView != null) {
            int id = buttonView.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a local list the index defaults to 0.
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.Torlarel.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.Torlarel.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // If the service is playing something else, only the list's cursor moves and the
                // rows are redrawn to show the new selection.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.movePrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleMode();
                // Each tap toggles shuffle and shows a toast confirming the new state.
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Taps cycle OFF → ONE_TRACK → ALL_TRACKS → OFF, each step with its own toast.
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    private void showRefreshing() {
        // Without a menu item yet, the request is stored so onCreateOptionsMenu shows the spinner
        // later.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshing() {
        // Clears any deferred request too, so a menu created later does not show a stale spinner.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }

        startProgressWhenReady = false;
    }

    /**
     * Updates the mini playback controls depending on the player state.
     */
    private void updatePlaybackUi() {
        // The seek bar is looked up again on each call because onStop drops the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // When the service is missing or plays another list, the controls fall back to an idle
            // state and the rows are redrawn; nothing more happens.
            if (audioService == null || !isPlayingPlaylist()) {
                // not currently playing
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayButtonVisibility(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            seekBar.setEnabled(true);

            // The bar's maximum is the track duration, and positions are set on the same scale.
            if (audioService.hasTrack()) {
                // track has been set
                seekBar.setMax(audioService.getDuration());
                // The service title replaces the display only when no title view is cached yet or
                // no real title is shown, so a title pushed by a NOW_PLAYING_TEXT_CHANGED
                // broadcast is not overwritten.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getTitle());
                }

                int position = audioService.getPosition();
                // -1 position or duration is shown as "0:00".
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                int duration = audioService.getDuration();
                if (duration != -1) {
                    setTotalTimeText(TimeFormatter.format(duration));
                } else {
                    setTotalTimeText("0:00");
                }

                // Starts the one-second progress loop while playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            } else {
                // no track
                seekBar.setProgress(0);
            }

            // Replaced on every call. A user drag seeks the service only while it plays this list,
            // but the time text always follows the thumb.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        if (audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // update the playback state
            setPlayButtonVisibility(audioService.isPlaying());
        }
    }

    private void loadPlaylist(long maxAge) {
        // Asks the manager to read Audio547059_playlist.json and passes the allowed age in
        // milliseconds; the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.Torlarel.Audio547059.PlaylistManager.action.LOAD", null,
                this, Audio547059_PlaylistManager.class);
        intent.putExtra("com.Torlarel.PlaylistManager.extra.FILENAME", "Audio547059_playlist.json");
        intent.putExtra("com.Torlarel.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylist() {
        // Writes the current list to the same JSON file the load reads.
        Intent intent = new Intent("com.Torlarel.Audio547059.PlaylistManager.action.SAVE", null,
                this, Audio547059_PlaylistManager.class);
        intent.putExtra("com.Torlarel.PlaylistManager.extra.FILENAME", "Audio547059_playlist.json");

        // Stash the playlist for the manager to find
        Audio547059_PlaylistManager.setPlaylist(playlist);

        startService(intent);
    }

    /**
     * Looked up lazily by setCurrentTimeText; the blink runnable and stopBlink use it only once it
     * is set.
     */
    private TextView timeCurrentView;
    private TextView timeTotalView;

    /**
     * Updates the seek bar and current time once a second while playing.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        // A -1 position goes to the bar unchanged while the text shows "0:00".
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * On connection this takes the service instance from the binder, redraws the controls, starts
     * the blink if this list is paused, reconciles the two playlists, settles any pending
     * auto-play and re-tints the indicators.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder holds a reference to the service; its get can return null, which is why
            // the later steps check audioService.
            audioService = (AudioService) binder.serviceRef.get();
            boundToService = true;

            // update the mini playback controls
            updatePlaybackUi();

            if (audioService != null && isPlayingPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    // start the blinking indicator
                    blinkController.start();
                }
            }

            // If the service already holds a non-empty list that isSamePlaylist matches, this
            // activity adopts the service's instance so both share one cursor. Otherwise the local
            // list is handed to the service. Either way autoplay is turned off so the service does
            // not start a track on its own.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // The playlist is essentially the same.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The playlist needs to be set in the service. 
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // Unlike refreshPlaylistView, the auto-play here plays without checking whether
                // the service is stopped or paused.
                if (pendingAutoPlayIndex >= 0) {
                    playTrack(pendingAutoPlayIndex);
                    pendingAutoPlayIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            boundToService = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // Points the service at the shared cache file and merges this activity's own file into
            // it, then runs the cache task so the rows show the merged states.
            cacheService.setCacheFile("audio_cache.dat");
            cacheService.mergeCacheFile("Audio547059_cache.dat");
            startCacheTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            statusListener = null;
        }
    };

    // call this to update play/pause button depending on state
    private void setPlayButtonVisibility(boolean isOn) {
        // The pause button shows only when isOn is true and this list is the one in the service;
        // any other case shows the play button.
        boolean isPlayingPlaylist = isOn && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlayingPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlayingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // SEQUENTIAL and any other mode reset the icon and use the unselected tint; SHUFFLE only
        // switches to the selected tint.
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(unselectedIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleButton.setColorFilter(selectedIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(unselectedIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // ONE_TRACK uses the repeat-one icon; OFF and ALL_TRACKS share the plain icon and differ
        // only in tint.
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(unselectedIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(selectedIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColorAttr(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(selectedIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(unselectedIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String msg) {
        // A single Toast is reused, so rapid taps replace the message instead of queuing several
        // toasts. Null or empty messages are ignored.
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Cached title view. playTrack and onStop null it so the next setTrackTitle finds the view
     * again.
     */
    private TextView trackTitleView;

    private void setTotalTimeText(String text) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }

        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void setTrackTitle(String trackTitle) {
        // The title is stored before the view is updated, so onSaveInstanceState keeps it even
        // when no view is found.
        statusText = trackTitle;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private void stopBlink() {
        // Does nothing until the time view has been found; otherwise it stops the controller and
        // makes the time visible, since a blink may have left it hidden.
        if (blinkController != null && timeCurrentView != null) {
            blinkController.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isCachedFileExists(String fileName) {
        // True only with a bound cache service, a non-empty name, and a file that exists at the
        // service's cache path for that name.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachePath(fileName)).exists();
    }

    private void resetPlaybackDisplay() {
        // Called on Stopped: puts the bar at 0 and the time at "0:00" without touching the total.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * Hands the given playlist to the audio service, keeping the current track where possible.
     */
    private void replaceAudioServicePlaylist(Playlist newPlaylist) {
        // Needs both a service and a new list; otherwise nothing happens.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                // When the service list does not match the current local one, the new list must
                // still describe the same playlist, or the service keeps what it has. The current
                // track is then carried over.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's own index is trusted only if the item there is the service's
                    // current item. Otherwise the current item is searched in the new list, first
                    // as an item and then by uri; -1 means not found.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSameItems(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index that is not valid in the new list leaves its cursor untouched.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes over the service's playback state before it is handed over.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Torlarel.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.Torlarel.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * LOADED and EXPANDED both adopt the list the manager stashed, keep the user's saved
         * modes, hand it to the service and redraw. NOT_LOADED falls back to expansion, and an
         * expansion error hides the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Torlarel.Audio547059.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service already played the old list is decided before the list is
                // replaced; a missing service counts as different.
                boolean isSameContent = true;
                if (audioService == null) {
                    isSameContent = false;
                } else {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && !servicePlaylist.isSamePlaylist(playlist)) {
                        isSameContent = false;
                    }
                }

                // The modes are read before the swap, so the loaded list takes the user's saved
                // modes rather than the ones stored in the file.
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio547059_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    replaceAudioServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded list is written back to the file right after it has been shown.
                    savePlaylist();

                    // isSameContent implies a bound service, so the direct service calls here
                    // cannot meet a null audioService.
                    if (isSameContent) {
                        // The playlist is essentially the same.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlaybackUi();

                    // A restored list whose track is paused shows the blinking time again.
                    if (audioService != null && isPlayingPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            } else if ("com.Torlarel.Audio547059.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The saved playlist could not be loaded, so expand it from the resources.
                expandPlaylist();
            } else if ("com.Torlarel.Audio547059.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as LOADED, but without saving again here; the expand request
                // itself asked the manager to save.
                boolean isSameContent = true;
                if (audioService == null) {
                    isSameContent = false;
                } else {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && !servicePlaylist.isSamePlaylist(playlist)) {
                        isSameContent = false;
                    }
                }

                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio547059_PlaylistManager.getPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    replaceAudioServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isSameContent) {
                        // The playlist is essentially the same.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Update the status of the refresh action.
                hideRefreshing();
            } else if ("com.Torlarel.Audio547059.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.Torlarel.Audio547059.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status names a PlaylistStatus constant; valueOf throws
                // IllegalArgumentException for an unknown name.
                String status = intent.getStringExtra("com.Torlarel.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshing();
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service is playing this list, so another
            // screen's playback never changes these controls.
            if (isPlayingPlaylist()) {
                if ("com.Torlarel.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.Torlarel.extra.STATE");
                    intent.getIntExtra("com.Torlarel.extra.PLAYER_TYPE", 0);
                    // valueOf turns the state extra back into the enum.
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        // Preparing shows the new title and the pause button and clears the bar,
                        // so the previous track's position disappears before the new one starts.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getTitle());
                            }

                            setPlayButtonVisibility(true);
                            stopBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        // Paused shows the play button and starts the blinking time.
                        case Paused:
                            setPlayButtonVisibility(false);
                            if (blinkController != null) {
                                blinkController.start();
                            }
                            break;

                        // Playing redraws all controls, which also restarts the one-second
                        // progress loop.
                        case Playing:
                            updatePlaybackUi();
                            setPlayButtonVisibility(true);
                            stopBlink();
                            break;

                        // Stopped resets the bar and time and blanks the title unless it already
                        // shows no_track.
                        case Stopped:
                            resetPlaybackDisplay();
                            setPlayButtonVisibility(false);
                            stopBlink();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                    }

                    // The rows are redrawn after every state change because each row shows its own
                    // play state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.Torlarel.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing SEEK_POSITION extra is read as 0.
                        int position = intent.getIntExtra("com.Torlarel.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.Torlarel.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // name of track changed
                    String trackTitle = intent.getStringExtra("com.Torlarel.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes no_track. While stopped, a new text blanks a real
                    // title instead of showing it.
                    if (trackTitle == null || trackTitle.length() == 0) {
                        trackTitle = getString(R.string.no_track);
                    } else if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        trackTitle = "";
                    }

                    setTrackTitle(trackTitle);
                } else if ("com.Torlarel.broadcast.ERROR".equals(action)) {
                    // Errors are shown in the title line; a null message leaves the title as it
                    // is.
                    String errorMessage = intent.getStringExtra("com.Torlarel.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Redraws the list itself: the cache task redraws only when it changed a state, and
            // it writes PLAYING/PAUSED to the current track on every run, which would send this
            // broadcast again.
            if (recyclerView != null && recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    final class CacheTask extends AsyncTask {
        /**
         * Set by startCacheTask before execute. doInBackground reads this activity's fields from
         * its background thread, and onPostExecute redraws on the main thread.
         */
        Audio547059 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] parameters) {
            boolean dataChanged = false;

            if (activity.playlist != null && activity.cacheService != null) {
                // Network availability and whether the connection is unmetered are read once per
                // run.
                boolean isConnected = NetworkState.isAvailable();
                boolean isWiFi = NetworkState.isUnmetered();

                if (activity.audioService != null) {
                    // update the cache state of each item
                    boolean isSameList = activity.playlist.isSamePlaylist(
                            activity.audioService.getPlaylist());
                    // For another list an empty placeholder item is used; the comparisons with it
                    // below are always combined with isSameList.
                    AudioItem serviceItem = null;
                    if (isSameList) {
                        serviceItem = activity.audioService.getCurrentItem();
                    } else {
                        serviceItem = AudioItem.emptyItem();
                    }

                    int itemCount = activity.playlist.size();
                    // Checked before every row, so a cancel stops the loop at the next item.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            boolean isServiceItem = item.isSameItem(serviceItem);

                            // update the cache state of each item
                            if (activity.cacheService.isActive(itemUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(itemUri);

                                // A pinned item stays marked only while there is a network and the
                                // file exists; otherwise it is unmarked.
                                if (cacheItem.pinned) {
                                    // the cache item is marked as cached.
                                    boolean cached = isConnected && activity.isCachedFileExists(cacheItem.filePath);

                                    if (!cached) {
                                        // The file was removed externally
                                        activity.cacheService.setDownloaded(itemUri, false);
                                        dataChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // the cache item is not marked as cached, but the state shows it is cached
                                    boolean cached = isConnected && activity.isCachedFileExists(cacheItem.filePath);

                                    // A DOWNLOADED item becomes pinned when the file is found and
                                    // NONE when it is not; either way the change is counted.
                                    if (cached) {
                                        activity.cacheService.setDownloaded(itemUri, true);
                                    } else {
                                        activity.cacheService.setState(itemUri, CacheItem.CacheState.NONE);
                                    }

                                    dataChanged = true;
                                }

                                // The state is read from the cache item object after the updates
                                // above.
                                CacheItem.CacheState itemState = cacheItem.state;

                                // start the download of a queued item when on WiFi
                                if (isWiFi && itemState == CacheItem.CacheState.QUEUED) {
                                    // Queued items start downloading only on an unmetered
                                    // connection, and live sources are skipped.
                                    if (item.hasSource() && !item.source.isLive()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                // reset the state for items that are marked playing but are not current
                                } else if ((itemState == CacheItem.CacheState.PLAYING ||
                                        itemState == CacheItem.CacheState.STREAMING)) {
                                    // Rows marked PLAYING or STREAMING that are not the service's
                                    // current track go back to STOPPED.
                                    if (!isSameList || !isServiceItem) {
                                        activity.cacheService.setState(itemUri, CacheItem.CacheState.STOPPED);
                                        dataChanged = true;
                                    }
                                }
                            }

                            // The current row gets STREAMING or PLAYING while playing and PAUSED
                            // while paused; the cache service then broadcasts, and
                            // AudioCacheServiceReceiver redraws.
                            if (isSameList && isServiceItem) {
                                // show playing status for the current in-service item
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(itemUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setState(itemUri, CacheItem.CacheState.PLAYING);
                                    }
                                    dataChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(itemUri, CacheItem.CacheState.PAUSED);
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // update the cache state of each item
                    int itemCount = activity.playlist.size();
                    // Without a service only the pinned and downloaded checks run; play states are
                    // left alone.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            if (activity.cacheService.isActive(itemUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(itemUri);
                                if (cacheItem.pinned) {
                                    // the cache item is marked as cached.
                                    boolean cached = isConnected && activity.isCachedFileExists(cacheItem.filePath);

                                    if (!cached) {
                                        // The file was removed externally
                                        activity.cacheService.setDownloaded(itemUri, false);
                                        dataChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // the cache item is not marked as cached, but the state shows it is cached
                                    boolean cached = isConnected && activity.isCachedFileExists(cacheItem.filePath);

                                    if (cached) {
                                        activity.cacheService.setDownloaded(itemUri, true);
                                    } else {
                                        activity.cacheService.setState(itemUri, CacheItem.CacheState.NONE);
                                    }

                                    dataChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }

            // Returned boxed because the task is a raw AsyncTask.
            return Boolean.valueOf(dataChanged);
        }

        @Override
        protected void onPostExecute(Object dataChanged) {
            if (!isCancelled()) {
                if (dataChanged != null && ((Boolean) dataChanged).booleanValue()) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
}
