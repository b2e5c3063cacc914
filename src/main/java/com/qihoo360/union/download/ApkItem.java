/*
 * Describes one APK to download (id, display name, package, source URL, expected size, local file
 * name) and carries it between processes as a Parcelable. The service side uses downloadTread to
 * track whether the item has a running download. readFromParcel and writeToParcel must keep the
 * same field order, because UnionServiceProxy writes this form and UnionServiceStub reads it back.
 */
package com.qihoo360.union.download;

import android.os.Parcel;
import android.os.Parcelable;

public class ApkItem implements Parcelable {
	public int id;
	public String name;
	public String packageName;
	public String url;
	public long size;
	/**
	 * Non-null means a download is running: UnionService.isDownloading tests it, and
	 * cancelDownload sets it back to null.
	 */
	public DownloadThread downloadTread;
	public String md5;
	public String localFileName;

        public ApkItem() {
	}

        ApkItem(Parcel parcel) {
                readFromParcel(parcel);
        }

        public static final Creator CREATOR = new ApkItemCreator();

        public int describeContents() {
                return 0;
        }

        /**
         * Reads the fields in exactly the order writeToParcel writes them (id, name, packageName,
         * localFileName, url, size, thread value). Any change to one method must be made to the
         * other.
         */
        public void readFromParcel(Parcel parcel) {
                this.id = parcel.readInt();
                this.name = parcel.readString();
                this.packageName = parcel.readString();
                this.localFileName = parcel.readString();
                this.url = parcel.readString();
                this.size = parcel.readLong();
                this.downloadTread = (DownloadThread)parcel.readValue(DownloadThread.class.getClassLoader());
        }

        public void writeToParcel(Parcel parcel, int flags) {
                // The flags are ignored, so every write produces the same layout.
                writeToParcel(parcel);
        }

        public void writeToParcel(Parcel parcel) {
                parcel.writeInt(this.id);
                parcel.writeString(this.name);
                parcel.writeString(this.packageName);
                parcel.writeString(this.localFileName);
                parcel.writeString(this.url);
                parcel.writeLong(this.size);
                parcel.writeValue(this.downloadTread);
        }
}
