/*
 * Plays a list of Sound assets through a MediaPlayer subclass, picks the next index from the
 * repeat mode and shuffle flag when a track ends, and mirrors the current track in an ongoing
 * notification built from one reused RemoteViews. Buttons in that notification send broadcasts
 * that a registered receiver turns into play, pause, next and back calls on this player. Callers
 * are expected to call setSounds with a non-empty list, then setMusicPlayerListener, then init,
 * because completion, next, back and pause index into the list and call the listener without
 * checking either. A static started flag is shared with the receiver.
 */
package com.pellalor.sampskins.mediaplayer;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import com.pellalor.sampskins.R;
import com.pellalor.sampskins.activities.MediaPlayerActivity;
import com.pellalor.sampskins.db.tables.items.Sound;
import com.pellalor.sampskins.interfaces.OnButtonsClickListener;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class MusicPlayer extends MediaPlayer implements MediaPlayer.OnCompletionListener, OnButtonsClickListener {
    /**
     * Repeat modes kept in repeateMode; only SINGLE_TRACK_REPEATE turns on MediaPlayer looping.
     */
    public static final int NO_REPEATE = 0;

    public static final int SINGLE_TRACK_REPEATE = 1;

    public static final int REPEATE_ALL = 2;

    /**
     * Broadcast actions sent by the notification buttons and matched by the receiver's
     * IntentFilter; the plain WIDGET_BUTTON action toggles play and pause.
     */
    public static final String WIDGET_BUTTON = "com.pellalor.sampskins.WIDGET_BUTTON";

    public static final String WIDGET_BUTTON_NEXT = "com.pellalor.sampskins.WIDGET_BUTTON_NEXT";

    public static final String WIDGET_BUTTON_CLOSE = "com.pellalor.sampskins.WIDGET_BUTTON_CLOSE";

    public static final String WIDGET_BUTTON_BACK = "com.pellalor.sampskins.WIDGET_BUTTON_BACK";

    /**
     * Index into sounds of the loaded track; setSounds does not reset it.
     */
    private int currentSound = 0;

    private int repeateMode = NO_REPEATE;

    /**
     * Metadata retriever for the current track, kept so getMediaMetadataRetriever can expose it,
     * and released before the next track is read.
     */
    private MediaMetadataRetriever mmr;

    private String name;

    private String track;

    private String artist;

    /**
     * Static so the static SwitchButtonListener can read it; true after start or startPlay, false
     * after stop, pause, stopPlay, or when NO_REPEATE playback wraps past the last track.
     */
    private static boolean started;

    private final Context context;

    private NotificationManager mNotificationManager;

    public boolean shuffleEnabled = false;

    private Random r = new Random();

    private PendingIntent resultPendingIntent;

    /**
     * One RemoteViews reused for every notification; methods change it in place and re-post
     * musicNotification to show the change.
     */
    private RemoteViews view;

    /**
     * Set only by addNotification16, so it stays null below API 16.
     */
    private Notification musicNotification;

    private List<Sound> sounds;

    private MusicPlayerListener musicPlayerListener;

    /**
     * Each construction registers a new receiver for the four button actions and points the
     * receiver's static listener at this instance, so the newest player gets all button clicks.
     * The content PendingIntent opens MediaPlayerActivity on top of its parent stack.
     */
    public MusicPlayer(Context context) {
        this.context = context;
        mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        sounds = new ArrayList<>();
        setLooping(false);
        setOnCompletionListener(this);

        SwitchButtonListener flipButtonReceiver = new SwitchButtonListener();
        SwitchButtonListener.setListener(this);
        IntentFilter buttonFilter = new IntentFilter(WIDGET_BUTTON);
        buttonFilter.addAction(WIDGET_BUTTON_NEXT);
        buttonFilter.addAction(WIDGET_BUTTON_BACK);
        buttonFilter.addAction(WIDGET_BUTTON_CLOSE);
        context.registerReceiver(flipButtonReceiver, buttonFilter);

        Intent resultIntent = new Intent(context, MediaPlayerActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(MediaPlayerActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        view =
                new RemoteViews(context.getPackageName(), R.layout.player_notification);
    }

    /**
     * With looping on, MediaPlayer repeats the track itself, so SINGLE_TRACK_REPEATE has nothing
     * to do here. Example with three sounds at index 2: NO_REPEATE sets index 0 and clears
     * started, so loadTrack prepares the first track without starting it and playback ends.
     * REPEATE_ALL also wraps to 0, but started stays true, so playback continues. Shuffle may pick
     * the same index again.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        switch (repeateMode) {
            case NO_REPEATE:
                if (!shuffleEnabled) {
                    if (currentSound < sounds.size() - 1) {
                        currentSound++;
                        try {
                            loadTrack();
                            musicPlayerListener.onTrackChanged();

                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        currentSound = 0;
                        // Clearing started before loadTrack is what stops playback at the end of
                        // the list.
                        started = false;
                        try {
                            loadTrack();
                            musicPlayerListener.onTrackChanged();

                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // Needs a non-empty list, since nextInt(0) throws IllegalArgumentException.
                    currentSound = r.nextInt(sounds.size());
                    try {
                        loadTrack();
                        musicPlayerListener.onTrackChanged();

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case SINGLE_TRACK_REPEATE:
                break;
            case REPEATE_ALL:
                if (!shuffleEnabled) {
                    if (currentSound < sounds.size() - 1) {
                        currentSound++;
                        try {
                            loadTrack();
                            musicPlayerListener.onTrackChanged();

                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        currentSound = 0;
                        try {
                            loadTrack();
                            musicPlayerListener.onTrackChanged();

                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    currentSound = r.nextInt(sounds.size());
                    try {
                        loadTrack();
                        musicPlayerListener.onTrackChanged();

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                break;
            // Reached only for a mode outside the three constants; then only shuffle moves to
            // another track.
            default:
                if (shuffleEnabled) {
                    currentSound = r.nextInt(sounds.size());
                    try {
                        loadTrack();
                        musicPlayerListener.onTrackChanged();

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                break;
        }
    }

    /**
     * Replaces the list by reference and leaves currentSound alone, so an old index carries over
     * to the new list.
     */
    public void setSounds(List<Sound> sounds) {
        this.sounds = sounds;
    }

    public boolean isEmpty() {
        return this.sounds.size() == 0;
    }

    /**
     * Linear search by getSoundId; the first match wins, and no match leaves currentSound as it
     * was.
     */
    private void getSound(String id) {
        for (int i = 0; i < sounds.size(); i++) {
            if (sounds.get(i).getSoundId().equals(id)) {
                currentSound = i;
                break;
            }
        }
    }

    /**
     * Switches the player to the asset at currentSound. It reads title, artist and cover into the
     * notification view, then prepares the new source synchronously. It restarts playback through
     * start, which re-posts the notification, only when started is set, so a paused player stays
     * paused after next or back. If openFd throws, the player keeps its previous source.
     */
    private void loadTrack() throws IOException {
        AssetFileDescriptor afd = context.getAssets()
                .openFd(sounds.get(this.currentSound).getValue());
        if (mmr != null) {
            mmr.release();
        }
        mmr = new MediaMetadataRetriever();
        mmr.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        track = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        // reset returns the player to idle, because setDataSource is rejected while prepared,
        // started or paused.
        reset();
        setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        afd.close();
        prepare();
        // setName runs before the text views are filled, so missing tags show as placeholder text.
        setName();

        // Embedded art is decoded into the cover; without it the music_disk drawable is used.
        byte[] artBytes = mmr.getEmbeddedPicture();
        if (artBytes != null) {
            InputStream is = new ByteArrayInputStream(artBytes);
            Bitmap bm = BitmapFactory.decodeStream(is);
            view.setImageViewBitmap(R.id.notificationCover, bm);
        } else {
            view.setImageViewResource(R.id.notificationCover, R.drawable.music_disk);
        }

        view.setTextViewText(R.id.notificationTitle, track);
        view.setTextViewText(R.id.notificationArtist, artist);

        if (started) {
            start();
        }
    }

    /**
     * Loads the track with the given id, or the one at currentSound when id is null or empty. It
     * always starts that track at full volume, which posts the notification and sets started.
     * Unlike loadTrack it does not call reset first, so the player must be idle, as it is right
     * after construction.
     */
    public void init(String id) throws IOException {
        if (!TextUtils.isEmpty(id)) {
            getSound(id);
        }

        AssetFileDescriptor afd = context.getAssets()
                .openFd(sounds.get(this.currentSound).getValue());
        mmr = new MediaMetadataRetriever();
        mmr.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        track = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);

        byte[] artBytes = mmr.getEmbeddedPicture();
        if (artBytes != null) {
            InputStream is = new ByteArrayInputStream(artBytes);
            Bitmap bm = BitmapFactory.decodeStream(is);
            view.setImageViewBitmap(R.id.notificationCover, bm);
        } else {
            view.setImageViewResource(R.id.notificationCover, R.drawable.music_disk);
        }

        view.setTextViewText(R.id.notificationTitle, track);
        view.setTextViewText(R.id.notificationArtist, artist);
        setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        afd.close();

        prepare();
        setVolume(1f, 1f);
        setName();
        start();
    }

    public MediaMetadataRetriever getMediaMetadataRetriever() {
        return mmr;
    }

    public void setMusicPlayerListener(MusicPlayerListener musicPlayerListener) {
        this.musicPlayerListener = musicPlayerListener;
    }

    /**
     * Replaces an empty or null artist or track with a placeholder before joining them, and the
     * placeholder stays in the field. Example: artist null and track "Intro" gives "Unknown artist
     * - Intro".
     */
    public void setName() {
        if (TextUtils.isEmpty(artist)) {
            artist = "Unknown artist";
        }
        if (TextUtils.isEmpty(track)) {
            track = "Unknown track";
        }
        name = artist + " - " + track;
    }

    /**
     * Looping is true only for SINGLE_TRACK_REPEATE; any other value, even an unknown one, is
     * stored and turns looping off.
     */
    public void setRepeateMode(int repeateMode) {
        this.repeateMode = repeateMode;
        switch (repeateMode) {
            case NO_REPEATE:
                setLooping(false);
                break;
            case SINGLE_TRACK_REPEATE:
                setLooping(true);
                break;
            case REPEATE_ALL:
                setLooping(false);
                break;
            default:
                setLooping(false);
                break;
        }
    }

    /**
     * next, back and onCompletion read this flag and pick a random index when it is set.
     */
    public void enableShuffleRepeate(boolean enabled) {
        shuffleEnabled = enabled;
    }

    public boolean isShuffleEnabled() {
        return shuffleEnabled;
    }

    public int getRepeateMode() {
        return repeateMode;
    }

    /**
     * Posts the notification after playback starts: a plain one below API 16, and the expanded one
     * with buttons from API 16 on. Setting started makes the notification's play button pause next
     * time.
     */
    @Override
    public void start() {
        super.start();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            addNotification();
        } else {
            addNotification16();
        }
        started = true;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void addNotification16() {
        PendingIntent pendingIntent =
                PendingIntent.getBroadcast(this.context, 0, new Intent(WIDGET_BUTTON), 0);
        view.setOnClickPendingIntent(R.id.notificationPlay, pendingIntent);

        pendingIntent =
                PendingIntent.getBroadcast(this.context, 0, new Intent(WIDGET_BUTTON_NEXT), 0);
        view.setOnClickPendingIntent(R.id.notificationNext, pendingIntent);

        pendingIntent =
                PendingIntent.getBroadcast(this.context, 0, new Intent(WIDGET_BUTTON_CLOSE), 0);
        view.setOnClickPendingIntent(R.id.notificationClose, pendingIntent);

        pendingIntent =
                PendingIntent.getBroadcast(this.context, 0, new Intent(WIDGET_BUTTON_BACK), 0);
        view.setOnClickPendingIntent(R.id.notificationBack, pendingIntent);

        musicNotification =
                new NotificationCompat.Builder(context).setSmallIcon(R.drawable.player)
                        .setContentTitle("Now playing:").setTicker(name).setContentText(name)
                        .setContentIntent(resultPendingIntent).setOngoing(true).build();

        view.setImageViewResource(R.id.notificationPlay, R.drawable.pause_button_bg);
        musicNotification.bigContentView = view;
        mNotificationManager.notify(0, musicNotification);
    }

    /**
     * Below API 16 the notification has no button view, only the title and the track name, and
     * tapping it opens MediaPlayerActivity.
     */
    private void addNotification() {
        mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.player)
                        .setContentTitle("Now playing:")
                        .setContentText(name)
                        .setOngoing(true);
        mBuilder.setContentIntent(resultPendingIntent);
        mNotificationManager.notify(0, mBuilder.build());
    }

    /**
     * cancelAll removes every notification this app posted, not only id 0. The play image is set
     * so the view shows play if it is posted again.
     */
    @Override
    public void stop() {
        mNotificationManager.cancelAll();
        super.stop();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setImageViewResource(R.id.notificationPlay, R.drawable.play_button_bg);
        }
        started = false;
    }

    /**
     * Also removes the notification and reports the paused state to the listener; the
     * notification's close button leads here.
     */
    @Override
    public void pause() {
        mNotificationManager.cancelAll();
        super.pause();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setImageViewResource(R.id.notificationPlay, R.drawable.play_button_bg);
        }
        musicPlayerListener.onStateChanged(true);
        started = false;
    }

    /**
     * Without shuffle the index wraps, so with three sounds index 2 goes to 0. The listener is
     * told even when loadTrack failed, because that call sits outside the try.
     */
    @Override
    public void next() {
        if (!shuffleEnabled) {
            if (currentSound < sounds.size() - 1) {
                currentSound++;
            } else {
                currentSound = 0;
            }
        } else {
            currentSound = r.nextInt(sounds.size());
        }
        try {
            loadTrack();
        } catch (IOException e) {
            e.printStackTrace();
        }
        musicPlayerListener.onTrackChanged();
    }

    /**
     * Wraps the other way: with three sounds, index 0 goes to 2.
     */
    @Override
    public void back() {
        if (!shuffleEnabled) {
            if (currentSound > 0) {
                currentSound--;
            } else {
                currentSound = sounds.size() - 1;
            }
        } else {
            currentSound = r.nextInt(sounds.size());
        }
        try {
            loadTrack();
        } catch (IOException e) {
            e.printStackTrace();
        }
        musicPlayerListener.onTrackChanged();
    }

    /**
     * Resumes without rebuilding the notification. It swaps the play slot to the pause image and
     * re-posts musicNotification so the change shows. The re-post happens only on API 16 and up,
     * because only addNotification16 sets musicNotification.
     */
    @Override
    public void startPlay() {
        super.start();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setImageViewResource(R.id.notificationPlay, R.drawable.pause_button_bg);
            mNotificationManager.notify(0, musicNotification);
        }
        musicPlayerListener.onStateChanged(false);
        started = true;
    }

    /**
     * Unlike pause, keeps the notification and re-posts it with the play image, so playback can be
     * resumed from it.
     */
    @Override
    public void stopPlay() {
        super.pause();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setImageViewResource(R.id.notificationPlay, R.drawable.play_button_bg);
            mNotificationManager.notify(0, musicNotification);
        }
        musicPlayerListener.onStateChanged(true);
        started = false;
    }

    /**
     * Receives the notification button actions and forwards each one to the static clickListener,
     * which the newest MusicPlayer sets; if none is set, the call is skipped.
     */
    public static class SwitchButtonListener extends BroadcastReceiver {

        private static OnButtonsClickListener clickListener;

        private static void setListener(OnButtonsClickListener onButtonsClickListener) {
            clickListener = onButtonsClickListener;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The play button toggles on the shared started flag: when playing it calls stopPlay,
            // otherwise startPlay.
            if (intent.getAction().equals(WIDGET_BUTTON)) {
                if (started) {
                    if (clickListener != null) {
                        clickListener.stopPlay();
                    }
                } else {
                    if (clickListener != null) {
                        clickListener.startPlay();
                    }
                }
            } else if (intent.getAction().equals(WIDGET_BUTTON_NEXT)) {
                if (clickListener != null) {
                    clickListener.next();
                }
            } else if (intent.getAction().equals(WIDGET_BUTTON_BACK)) {
                if (clickListener != null) {
                    clickListener.back();
                }
            } else if (intent.getAction().equals(WIDGET_BUTTON_CLOSE)) {
                // The close button calls pause, which removes the notification.
                if (clickListener != null) {
                    clickListener.pause();
                }
            }
            Log.d("BUTTON_INTENT", intent.getAction());
        }

    }

    /**
     * Callbacks for the UI that follows the player. onStateChanged gets true on pause and false on
     * resume, and onTrackChanged follows each index change from next, back or completion.
     */
    public interface MusicPlayerListener {

        void onStateChanged(boolean pause);

        void onTrackChanged();

    }

}
