/*
 * Stand-in for the game's GUI engine class, which the game brings itself: only what IMESupport
 * and the example use.
 */
package com.corrodinggames.librocket;

public class a_2 {
    private static a_2 instance;

    /** The libRocket engine, null until the game has loaded it. */
    public b b;

    /** The game makes its GUI engine once, at start-up. */
    public a_2() {
        instance = this;
    }

    /** The GUI engine that the game has made, or null before it has made one. */
    public static a_2 a() {
        return instance;
    }
}
