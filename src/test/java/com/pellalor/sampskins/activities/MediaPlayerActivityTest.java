/*
 * Checks the player end to end through the activity's buttons and the notification, under
 * Robolectric. Before each test, setUp clears the helper's single player so that each launch
 * builds a new one. It also makes every sound one second long and keys each asset's title and
 * artist the same way the shadow player names its descriptor sources, so the tags can be found.
 * Helpers read the screen's texts and inflate the posted notification so its buttons can be
 * clicked. Time moves only when a test idles the main looper, which is how track ends are
 * produced.
 */
package com.pellalor.sampskins.activities;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.pellalor.sampskins.R;
import com.pellalor.sampskins.mediaplayer.MusicPlayer;
import com.pellalor.sampskins.mediaplayer.MusicPlayerHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * What the player does, through the screen and the notification, as Robolectric runs the app. The
 * test gives what a device's decoder would: each sound lasts one second and carries its tags.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaPlayerActivityTest {

    private Application app;

    private NotificationManager notificationManager;

    @Before
    public void setUp() throws Exception {
        // The helper holds one player for the process; each test starts the app anew.
        Field player = MusicPlayerHelper.class.getDeclaredField("musicPlayer");
        // The field is private and static, so it is cleared through reflection; without this, one
        // test's player would carry over into the next.
        player.setAccessible(true);
        player.set(null, null);
        app = RuntimeEnvironment.getApplication();
        notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Gives every source a duration of 1000 ms and a preparation delay of 0, so a single
        // idleFor(1 s) plays one whole track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String title : new String[]{"Beep", "Chime", "Hum"}) {
            String source;
            // Lower-cased titles give the asset names beep.ogg, chime.ogg and hum.ogg; each asset
            // has its own start offset, so each gets a distinct key.
            try (AssetFileDescriptor afd = app.getAssets().openFd("sounds/" + title.toLowerCase() + ".ogg")) {
                source = "asset@" + afd.getStartOffset();
            }
            ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_TITLE, title);
            // One artist for all three, so the notification text reads "Sampskins - " followed by
            // the title.
            ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Sampskins");
        }
    }

    private Activity launch() {
        // setup() takes the activity through creation to a resumed, visible state, so onCreate has
        // built or reused the player.
        return Robolectric.buildActivity(MediaPlayerActivity.class).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private MusicPlayer player() {
        return MusicPlayerHelper.getMusicPlayer();
    }

    private Notification notification() {
        // The player's notification is always looked up under id 0.
        return shadowOf(notificationManager).getNotification(0);
    }

    private String notificationText() {
        return notification().extras.getString(Notification.EXTRA_TEXT);
    }

    private View notificationView() {
        // Inflates the expanded RemoteViews into real views so their buttons can be clicked as a
        // user would.
        return notification().bigContentView.apply(app, new FrameLayout(app));
    }

    private void tap(View notificationView, int id) {
        notificationView.findViewById(id).performClick();
        // Notification clicks are delivered through queued work, so the looper is idled before the
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int playImage() {
        ImageView play = (ImageView) notificationView().findViewById(R.id.notificationPlay);
        // Identifies the play/pause image by the drawable resource it was created from.
        return shadowOf(play.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void launchPlaysFirstSoundAndShowsIt() {
        Activity activity = launch();
        assertTrue(player().isPlaying());
        assertEquals("Sampskins - Beep", notificationText());
        assertEquals("Beep", text(activity, R.id.title));
        assertEquals("Sampskins", text(activity, R.id.artist));
        assertEquals("Pause", text(activity, R.id.play));
    }

    @Test
    public void launchStartsTheSoundNamedByTheIntent() {
        Intent intent = new Intent(app, MediaPlayerActivity.class)
                .putExtra(MediaPlayerActivity.EXTRA_SOUND_ID, "hum.ogg");
        Activity activity = Robolectric.buildActivity(MediaPlayerActivity.class, intent).setup().get();
        assertEquals("Hum", text(activity, R.id.title));
        assertEquals("Sampskins - Hum", notificationText());
    }

    /**
     * With three sounds, back from the first wraps to the last (Beep to Hum) and next from the
     * last wraps to the first.
     */
    @Test
    public void nextAndBackWrapAtBothEnds() {
        Activity activity = launch();
        activity.findViewById(R.id.back).performClick();
        assertEquals("Hum", text(activity, R.id.title));
        assertEquals("Sampskins - Hum", notificationText());
        activity.findViewById(R.id.next).performClick();
        assertEquals("Beep", text(activity, R.id.title));
        activity.findViewById(R.id.next).performClick();
        assertEquals("Chime", text(activity, R.id.title));
        assertTrue(player().isPlaying());
    }

    @Test
    public void playButtonPausesAndResumesWithNotificationFollowing() {
        Activity activity = launch();
        assertEquals(R.drawable.pause_button_bg, playImage());
        activity.findViewById(R.id.play).performClick();
        assertFalse(player().isPlaying());
        assertEquals("Play", text(activity, R.id.play));
        assertEquals(R.drawable.play_button_bg, playImage());
        activity.findViewById(R.id.play).performClick();
        assertTrue(player().isPlaying());
        assertEquals("Pause", text(activity, R.id.play));
        assertEquals(R.drawable.pause_button_bg, playImage());
    }

    @Test
    public void notificationButtonsDriveThePlayerAndTheScreen() {
        Activity activity = launch();
        View buttons = notificationView();
        tap(buttons, R.id.notificationNext);
        assertEquals("Chime", text(activity, R.id.title));
        tap(buttons, R.id.notificationBack);
        assertEquals("Beep", text(activity, R.id.title));
        tap(buttons, R.id.notificationPlay);
        assertFalse(player().isPlaying());
        assertEquals("Play", text(activity, R.id.play));
        tap(buttons, R.id.notificationPlay);
        assertTrue(player().isPlaying());
        assertEquals("Pause", text(activity, R.id.play));
        // Close both stops playback and removes the notification, and the screen's play label
        // follows.
        tap(buttons, R.id.notificationClose);
        assertFalse(player().isPlaying());
        assertEquals("Play", text(activity, R.id.play));
        assertEquals(0, shadowOf(notificationManager).size());
    }

    @Test
    public void trackEndMovesOnAsTheRepeatModeSays() {
        Activity activity = launch();
        for (String title : new String[]{"Chime", "Hum"}) {
            // Each second of idling ends one track, so Beep is followed by Chime and then by Hum,
            // each playing.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(title, text(activity, R.id.title));
            assertTrue(player().isPlaying());
        }
        // Without repeat the last track's end loads the first and stops.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Beep", text(activity, R.id.title));
        assertFalse(player().isPlaying());
        assertEquals("Play", text(activity, R.id.play));

        // From the default mode, one click gives repeat one, shown by the player looping; a second
        // click gives repeat all, which loops through the list instead of the track.
        activity.findViewById(R.id.repeat).performClick();
        assertEquals("Repeat: one", text(activity, R.id.repeat));
        assertTrue(player().isLooping());
        activity.findViewById(R.id.repeat).performClick();
        assertEquals("Repeat: all", text(activity, R.id.repeat));
        assertFalse(player().isLooping());
        activity.findViewById(R.id.back).performClick();
        activity.findViewById(R.id.play).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Beep", text(activity, R.id.title));
        assertTrue(player().isPlaying());
    }

    @Test
    public void shuffleNextPicksAmongTheSounds() {
        Activity activity = launch();
        activity.findViewById(R.id.shuffle).performClick();
        assertEquals("Shuffle: on", text(activity, R.id.shuffle));
        Set<String> seen = new HashSet<>();
        // Thirty random nexts only have to reach every title once; the test relies on shuffle
        // picking each of the three at least once.
        for (int i = 0; i < 30; i++) {
            activity.findViewById(R.id.next).performClick();
            seen.add(text(activity, R.id.title));
        }
        assertEquals(new HashSet<>(Arrays.asList("Beep", "Chime", "Hum")), seen);
    }

    @Test
    public void stopMusicPlayerStopsAndRemovesTheNotification() {
        launch();
        // The helper keeps the player after stopping it, so player() is still usable for the
        // assert.
        MusicPlayerHelper.stopMusicPlayer();
        assertFalse(player().isPlaying());
        assertEquals(0, shadowOf(notificationManager).size());
    }

    @Test
    public void tappingTheNotificationOpensTheScreenOnTheSamePlayer() throws Exception {
        launch();
        MusicPlayer running = player();
        // Sends the notification's tap intent and takes the activity start it caused, to launch
        // that screen.
        notification().contentIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MediaPlayerActivity.class.getName(), opened.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(MediaPlayerActivity.class, opened).setup().get();
        // The reopened screen reuses the running player, so Beep is still shown and still playing
        // rather than restarted.
        assertSame(running, player());
        assertEquals("Beep", text(activity, R.id.title));
        assertEquals("Pause", text(activity, R.id.play));
    }

    @Test
    public void withNoSoundsTheScreenSaysSoAndItsControlsDoNothing() {
        // Creating the player before launch makes onCreate find it and skip loading sounds, so the
        // player stays empty.
        MusicPlayerHelper.initMusicPlayer(app);
        Activity activity = launch();
        assertEquals("No sounds", text(activity, R.id.title));
        // These clicks hit the empty guard in onClick, so nothing plays and no notification is
        // posted.
        for (int id : new int[]{R.id.back, R.id.play, R.id.next}) {
            activity.findViewById(id).performClick();
        }
        assertFalse(player().isPlaying());
        assertEquals(0, shadowOf(notificationManager).size());
    }
}
