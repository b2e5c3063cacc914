package com.qihoo360.union.service;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.qihoo360.union.download.ApkItem;

class UnionServiceProxy implements IUnionService {
	private IBinder remote;

	UnionServiceProxy(IBinder paramIBinder) {
		this.remote = paramIBinder;
	}

	public IBinder asBinder() {
		return this.remote;
	}

	public boolean downloadApk(ApkItem paramApkItem) throws RemoteException {
		boolean bool = true;
		Parcel localParcel1 = Parcel.obtain();
		Parcel localParcel2 = Parcel.obtain();
		try {
			localParcel1
					.writeInterfaceToken("com.qihoo360.union.service.IUnionService");
			if (paramApkItem != null) {
				localParcel1.writeInt(1);
				paramApkItem.writeToParcel(localParcel1, 0);
			} else {
				localParcel1.writeInt(0);
			}
			this.remote.transact(1, localParcel1, localParcel2, 0);
			localParcel2.readException();
			int i = localParcel2.readInt();
			if (i == 0)
				bool = false;
			return bool;
		} finally {
			localParcel2.recycle();
			localParcel1.recycle();
		}
	}

	public void cancelDownload(int id) throws RemoteException {
		Parcel localParcel1 = Parcel.obtain();
		Parcel localParcel2 = Parcel.obtain();
		try {
			localParcel1
					.writeInterfaceToken("com.qihoo360.union.service.IUnionService");
			localParcel1.writeInt(id);
			this.remote.transact(2, localParcel1, localParcel2, 0);
			localParcel2.readException();
		} finally {
			localParcel2.recycle();
			localParcel1.recycle();
		}
	}

        public void startTimer() throws RemoteException {
                Parcel localParcel1 = Parcel.obtain();
                Parcel localParcel2 = Parcel.obtain();
                try {
                        localParcel1
                                        .writeInterfaceToken("com.qihoo360.union.service.IUnionService");
                        this.remote.transact(4, localParcel1, localParcel2, 0);
                        localParcel2.readException();
                } finally {
                        localParcel2.recycle();
                        localParcel1.recycle();
                }
        }

	public void changeStatus(int paramint) throws RemoteException {
		Parcel localParcel1 = Parcel.obtain();
		Parcel localParcel2 = Parcel.obtain();
		try {
			localParcel1
					.writeInterfaceToken("com.qihoo360.union.service.IUnionService");
			localParcel1.writeInt(paramint);
			this.remote.transact(3, localParcel1, localParcel2, 0);
			localParcel2.readException();
		} finally {
			localParcel2.recycle();
			localParcel1.recycle();
		}
	}
}
