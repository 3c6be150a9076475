/*
 * Rebuilds Profiles from Parcels for Profile.CREATOR through Profile's package-private Parcel
 * constructor, and allocates Profile arrays.
 */
package com.apps.paced.breathing.profiles;

import android.os.Parcel;
import android.os.Parcelable;

final class ProfileCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel source) {
        return new Profile(source);
    }

    @Override
    public final Object[] newArray(int size) {
        return new Profile[size];
    }
}
