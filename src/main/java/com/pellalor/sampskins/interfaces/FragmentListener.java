/*
 * Callback contract to change fragments by id, back-stack flag, image and publisher.
 */
package com.pellalor.sampskins.interfaces;

public interface FragmentListener {
    void changeFragment(String id, boolean addToBackStack, String image,String publisher);
}
