/*
 * Single-method contract for types that implement displayElement with no arguments.
 */
package com.pellalor.sampskins.interfaces;

public interface IDisplayElement {
    void displayElement();
}
