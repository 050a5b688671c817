/*
 * Immutable pair of an id and an asset path. The activity makes one per file in assets/sounds,
 * e.g. id "hum.ogg" with value "sounds/hum.ogg".
 */
package com.pellalor.sampskins.db.tables.items;

/**
 * One playable sound: its id, and its value, the asset path that MusicPlayer opens.
 */
public class Sound {

    private final String soundId;

    private final String value;

    public Sound(String soundId, String value) {
        this.soundId = soundId;
        this.value = value;
    }

    public String getSoundId() {
        return soundId;
    }

    public String getValue() {
        return value;
    }
}
