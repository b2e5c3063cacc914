/*
 * Parcelable.Creator reached through ApkItem.CREATOR. createFromParcel builds an ApkItem with its
 * parcel constructor, and newArray returns an empty typed array of the requested length, as the
 * Parcelable contract requires.
 */
package com.qihoo360.union.download;

import android.os.Parcel;
import android.os.Parcelable;

class ApkItemCreator implements Parcelable.Creator
{
        public ApkItem createItem(Parcel parcel) {
                return new ApkItem(parcel);
        }

        public ApkItem[] createItemArray(int size) {
                return new ApkItem[size];
        }

        @Override
        public Object createFromParcel(Parcel parcel) {
                return createItem(parcel);
        }

        @Override
        public Object[] newArray(int size) {
                return createItemArray(size);
        }
}
