/*
 * Parcelable image entry that pairs an integer id with a file path, so it can travel through
 * intents or bundles.
 */
package com.soldenor.mlplayer.photopicker.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 一张可选的图片
 */
public class Photo implements Parcelable {
    private final int id;
    private final String path;

    public Photo(int id, String path) {
        this.id = id;
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so the contents flags are zero.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the read order in createFromParcel: the int first, then the
        // string.
        dest.writeInt(id);
        dest.writeString(path);
    }

    public static final Creator<Photo> CREATOR = new Creator<Photo>() {
        @Override
        public Photo createFromParcel(Parcel in) {
            return new Photo(in.readInt(), in.readString());
        }

        @Override
        public Photo[] newArray(int size) {
            return new Photo[size];
        }
    };
}
