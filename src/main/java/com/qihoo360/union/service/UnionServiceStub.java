package com.qihoo360.union.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.qihoo360.union.download.ApkItem;

public abstract class UnionServiceStub extends Binder implements IUnionService {
	public UnionServiceStub() {
		attachInterface(this, "com.qihoo360.union.service.IUnionService");
	}

	public static IUnionService asInterface(IBinder paramIBinder) {
		IUnionService localIUnionService;
		if (paramIBinder == null)
			localIUnionService = null;
		else {
			IInterface localIInterface = paramIBinder.queryLocalInterface("com.qihoo360.union.service.IUnionService");
			if ((localIInterface == null) || (!(localIInterface instanceof IUnionService))) {
				localIUnionService = new UnionServiceProxy(paramIBinder);
			} else {
				localIUnionService = (IUnionService)localIInterface;
			}
		}
                return localIUnionService;
	}

	public IBinder asBinder() {
		return this;
	}

	public boolean onTransact(int flags, Parcel source, Parcel reply,
			int what) throws RemoteException {
		boolean unknown = true;

		switch (flags) {
		case 1598968902:
			reply.writeString("com.qihoo360.union.service.IUnionService");
			break;
		case 1:
			source.enforceInterface("com.qihoo360.union.service.IUnionService");
			boolean result = downloadApk(source.readInt() != 0 ? (ApkItem) ApkItem.CREATOR.createFromParcel(source)
							: null);
			reply.writeNoException();
			reply.writeInt(result ? 1 : 0);
			break;
		case 2:
			source.enforceInterface("com.qihoo360.union.service.IUnionService");
			cancelDownload(source.readInt());
			reply.writeNoException();
			break;
		case 3:
			source.enforceInterface("com.qihoo360.union.service.IUnionService");
			changeStatus(source.readInt());
			reply.writeNoException();
			break;
                case 4:
                        source.enforceInterface("com.qihoo360.union.service.IUnionService");
                        startTimer();
                        reply.writeNoException();
                        break;
		default:
			unknown = super.onTransact(flags, source, reply, what);
                        break;
		}

		return unknown;
	}
}
