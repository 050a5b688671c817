/*
 * Playback control contract; MusicPlayer implements it, and its notification broadcast receiver
 * calls it.
 */
package com.pellalor.sampskins.interfaces;

public interface OnButtonsClickListener {
    void next();
    void back();
    void stopPlay();
    void pause();
    void startPlay();
}
