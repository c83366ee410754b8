package com.weldero.nispeyhussle;

/** How the audio service plays its items; the app streams them. */
enum PlayerType {
    /**
     * The only value, so every item is played as a stream.
     */
    STREAM
}
