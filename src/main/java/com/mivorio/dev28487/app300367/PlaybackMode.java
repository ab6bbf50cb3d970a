package com.mivorio.dev28487.app300367;

/**
 * How the user wants tracks played: streamed, or downloaded and then played. Stored by name (see
 * PodcastPreferences).
 */
enum PlaybackMode {
    STREAM,
    DOWNLOAD_AND_PLAY,
}
