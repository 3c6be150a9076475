package com.apps.paced.breathing.profiles;

import android.os.Parcel;
import android.os.Parcelable;

final class ProfileCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel source) {
        // Goes through the package-private constructor, because the parcel constructor is private.
        return new Profile(source, (byte) 0);
    }

    @Override
    public final Object[] newArray(int size) {
        return new Profile[size];
    }
}
