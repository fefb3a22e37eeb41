/*
 * Declares the single playback mode the screens use: streaming.
 */
package com.melnedex.pbdsmguiyw;

/** How the screens' tracks are played: always streamed through AudioService. */
public enum PlayerType {
    STREAM
}
