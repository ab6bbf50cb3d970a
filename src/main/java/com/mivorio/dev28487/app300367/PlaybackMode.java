package com.mivorio.dev28487.app300367;

/**
 * Plain enum with no fields or methods attached to its constants.
 */
enum PlaybackMode {
    STREAM,
    DOWNLOAD_AND_PLAY,
}
