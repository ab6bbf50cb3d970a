/*
 * Parcelable creator that rebuilds AudioCacheMap objects from a parcel and allocates AudioCacheMap
 * arrays of the requested size.
 */
package com.mivorio.dev28487.app300367;

import android.os.Parcel;
import android.os.Parcelable;

final class ParcelCreator implements Parcelable.Creator {
	@Override
	public final Object createFromParcel(final Parcel parcel) {
		return new AudioCacheMap(parcel);
	}

	@Override
	public final Object[] newArray(final int size) {
		return new AudioCacheMap[size];
	}
}
