/*
 * Stand-in for the game's libRocket engine class, which the game brings itself: only what
 * IMESupport and the example use.
 */
package com.corrodinggames.librocket;

public class b {
    /** The text of the focused text field. */
    public final StringBuilder text = new StringBuilder();

    /** A typed character goes into the focused text field. */
    public void processTextInputChar(char c) {
        text.append(c);
    }
}
