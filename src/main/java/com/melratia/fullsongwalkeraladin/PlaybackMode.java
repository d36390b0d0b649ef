package com.melratia.fullsongwalkeraladin;

/**
 * How tracks are played: STREAM plays them from where they lie.
 */
public enum PlaybackMode {
    STREAM
}
