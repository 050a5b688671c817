/*
 * Shows and controls the one player that MusicPlayerHelper keeps for the whole process. The first
 * activity instance to start builds that player from the files under assets/sounds and starts it,
 * at the intent's sound or at the first one. Later instances reuse the player as it is and ignore
 * the intent. Each instance registers itself as the listener, so track and play-state changes
 * reach the screen through onTrackChanged and onStateChanged. The button handler only calls into
 * the player and then redraws the repeat and shuffle labels.
 */
package com.pellalor.sampskins.activities;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pellalor.sampskins.R;
import com.pellalor.sampskins.db.tables.items.Sound;
import com.pellalor.sampskins.mediaplayer.MusicPlayer;
import com.pellalor.sampskins.mediaplayer.MusicPlayerHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Launcher screen and the notification's target: creates the player on first start with the
 * sounds under assets/sounds, then shows what plays and drives it with its buttons.
 */
public class MediaPlayerActivity extends Activity implements MusicPlayer.MusicPlayerListener,
        View.OnClickListener {

    /**
     * Optional intent extra: the id of the sound to start with; without it the first one plays.
     */
    public static final String EXTRA_SOUND_ID = "sound_id";

    /**
     * Asset folder scanned for sounds; also the prefix of each sound's asset path.
     */
    private static final String SOUNDS_DIR = "sounds";

    private MusicPlayer musicPlayer;

    private ImageView cover;

    private TextView title;

    private TextView artist;

    private Button play;

    private Button repeat;

    private Button shuffle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_player);
        cover = (ImageView) findViewById(R.id.cover);
        title = (TextView) findViewById(R.id.title);
        artist = (TextView) findViewById(R.id.artist);
        play = (Button) findViewById(R.id.play);
        repeat = (Button) findViewById(R.id.repeat);
        shuffle = (Button) findViewById(R.id.shuffle);
        // Back and next get no fields because onClick tells the buttons apart by view id, not by
        // reference.
        for (Button button : new Button[]{(Button) findViewById(R.id.back), play,
                (Button) findViewById(R.id.next), repeat, shuffle}) {
            button.setOnClickListener(this);
        }

        // A non-null player means an earlier instance or the notification already set it up, so
        // the sound list and the intent extra are used only on the first creation.
        musicPlayer = MusicPlayerHelper.getMusicPlayer();
        if (musicPlayer == null) {
            MusicPlayerHelper.initMusicPlayer(getApplicationContext());
            musicPlayer = MusicPlayerHelper.getMusicPlayer();
            // If no assets were found the list is empty and init is skipped, leaving a player that
            // the screen reports as having no sounds.
            musicPlayer.setSounds(loadSounds());
            if (!musicPlayer.isEmpty()) {
                try {
                    // A missing extra gives null, which starts the first sound; on an IOException
                    // the stack trace is printed and the screen is still shown.
                    musicPlayer.init(getIntent().getStringExtra(EXTRA_SOUND_ID));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Set on every creation so the newest instance receives the player's callbacks.
        musicPlayer.setMusicPlayerListener(this);
        showPlayer();
    }

    /**
     * The file name becomes the id and the path under the folder the value, e.g. "hum.ogg" gives
     * "sounds/hum.ogg". Sounds keep the order the asset list returns. A failed listing leaves
     * whatever was added so far, possibly nothing.
     */
    private List<Sound> loadSounds() {
        List<Sound> sounds = new ArrayList<>();
        try {
            for (String file : getAssets().list(SOUNDS_DIR)) {
                sounds.add(new Sound(file, SOUNDS_DIR + "/" + file));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sounds;
    }

    @Override
    public void onClick(View v) {
        // With no sounds every button, repeat and shuffle included, returns here, so neither the
        // modes nor their labels change.
        if (musicPlayer.isEmpty()) {
            return;
        }
        switch (v.getId()) {
            case R.id.back:
                musicPlayer.back();
                break;
            case R.id.next:
                musicPlayer.next();
                break;
            case R.id.play:
                if (musicPlayer.isPlaying()) {
                    musicPlayer.stopPlay();
                } else {
                    musicPlayer.startPlay();
                }
                break;
            case R.id.repeat:
                // Cycles the mode 0, 1, 2, 0: from 2, (2 + 1) % 3 = 0. The result indexes
                // repeat_modes in showModes, so that array needs three entries.
                musicPlayer.setRepeateMode((musicPlayer.getRepeateMode() + 1) % 3);
                break;
            case R.id.shuffle:
                musicPlayer.enableShuffleRepeate(!musicPlayer.isShuffleEnabled());
                break;
        }
        // Only the mode labels are redrawn here; title, cover and play label change when the
        // player calls back into onTrackChanged or onStateChanged.
        showModes();
    }

    /**
     * With no sounds, only the title and the mode labels are set; artist, cover and play button
     * keep their layout values.
     */
    private void showPlayer() {
        showModes();
        if (musicPlayer.isEmpty()) {
            title.setText(R.string.no_sounds);
            return;
        }
        onTrackChanged();
    }

    private void showModes() {
        repeat.setText(getResources().getStringArray(R.array.repeat_modes)[musicPlayer.getRepeateMode()]);
        shuffle.setText(musicPlayer.isShuffleEnabled() ? R.string.shuffle_on : R.string.shuffle_off);
    }

    @Override
    public void onStateChanged(boolean pause) {
        // A paused player gets the Play label, so the button offers the opposite of the current
        // state.
        play.setText(pause ? R.string.play : R.string.pause);
    }

    /**
     * Shows the loaded track as the notification does: its tags, and its embedded cover or the
     * default disk. A track that ends the list without repeat is loaded but not played, so the
     * play button is read back from the player here too.
     */
    @Override
    public void onTrackChanged() {
        MediaMetadataRetriever mmr = musicPlayer.getMediaMetadataRetriever();
        title.setText(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
        artist.setText(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
        byte[] artBytes = mmr.getEmbeddedPicture();
        if (artBytes != null) {
            cover.setImageBitmap(BitmapFactory.decodeByteArray(artBytes, 0, artBytes.length));
        } else {
            cover.setImageResource(R.drawable.music_disk);
        }
        // Passes true when the player is not playing, so a track that is loaded but stopped shows
        // Play.
        onStateChanged(!musicPlayer.isPlaying());
    }
}
