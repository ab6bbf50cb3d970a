/*
 * The source kind of an AudioItem: parse turns an array string into a constant, and isLiveStream
 * lets callers such as SetRingtoneService skip items that have no file.
 */
package com.mivorio.dev28487.app300367;

/** Kind of an AudioItem's source, named in the R.array.Radio<N>_track_types arrays. */
enum TrackType {
    LIVE_STREAM, REMOTE_FILE, ASSET;

    boolean isLiveStream() {
        return this == LIVE_STREAM;
    }

    /** Parses an array entry such as "live_stream"; anything unknown is a remote file. */
    static TrackType parse(String name) {
        for (TrackType t : values()) {
            // Matching ignores case and surrounding spaces, so " Asset " gives ASSET; a null name
            // is compared as empty and so falls through to REMOTE_FILE.
            if (t.name().equalsIgnoreCase(name == null ? "" : name.trim())) {
                return t;
            }
        }
        return REMOTE_FILE;
    }
}
