/*
 * Callback contract to open a screen by fragment tag, optionally adding it to the back stack.
 */
package com.pellalor.sampskins.interfaces;

public interface NavigationListener {
    void openScreen(String fragmentTag, boolean addToBackStack);
}
