/*
 * Client-side IUnionService that marshals each call into Parcels and sends it through the remote
 * IBinder. Codes 1 (download), 2 (cancel), 3 (changeStatus) and 4 (startTimer) must match
 * UnionServiceStub.onTransact. Each call writes the interface token first, rethrows any exception
 * the service wrote via readException, and recycles both parcels in finally, even when transact
 * throws.
 */
package com.qihoo360.union.service;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.qihoo360.union.download.ApkItem;

class UnionServiceProxy implements IUnionService {
	private IBinder remote;

	UnionServiceProxy(IBinder remote) {
		this.remote = remote;
	}

	public IBinder asBinder() {
		return this.remote;
	}

	public boolean downloadApk(ApkItem item) throws RemoteException {
		boolean result = true;
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			data
					.writeInterfaceToken("com.qihoo360.union.service.IUnionService");
			// The presence flag 1 or 0 lets the stub distinguish a null item; the stub reads it as
			// int != 0.
			if (item != null) {
				data.writeInt(1);
				item.writeToParcel(data, 0);
			} else {
				data.writeInt(0);
			}
			this.remote.transact(1, data, reply, 0);
			// Rethrows an exception written by the remote side, so the result int is read only
			// after a normal reply.
			reply.readException();
			// Any nonzero reply counts as true.
			if (reply.readInt() == 0)
				result = false;
			return result;
		} finally {
			reply.recycle();
			data.recycle();
		}
	}

	public void cancelDownload(int id) throws RemoteException {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			data
					.writeInterfaceToken("com.qihoo360.union.service.IUnionService");
			data.writeInt(id);
			this.remote.transact(2, data, reply, 0);
			reply.readException();
		} finally {
			reply.recycle();
			data.recycle();
		}
	}

        public void startTimer() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                        data
                                        .writeInterfaceToken("com.qihoo360.union.service.IUnionService");
                        this.remote.transact(4, data, reply, 0);
                        reply.readException();
                } finally {
                        reply.recycle();
                        data.recycle();
                }
        }

	public void changeStatus(int status) throws RemoteException {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			data
					.writeInterfaceToken("com.qihoo360.union.service.IUnionService");
			data.writeInt(status);
			this.remote.transact(3, data, reply, 0);
			reply.readException();
		} finally {
			reply.recycle();
			data.recycle();
		}
	}
}
