/*
 * Parcelable.Creator that rebuilds a Playlist through its Parcel constructor and makes Playlist
 * arrays of the requested size.
 */
package com.mivorio.dev28487.app300367;

import android.os.Parcel;
import android.os.Parcelable;

final class PlaylistCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel source) {
        return new Playlist(source);
    }

    @Override
    public final Object[] newArray(int size) {
        return new Playlist[size];
    }
}
