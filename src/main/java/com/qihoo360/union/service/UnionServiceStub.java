/*
 * Service-side Binder base for IUnionService. A subclass supplies the four methods, and onTransact
 * decodes incoming parcels into calls to them. asInterface returns the local object directly when
 * the binder lives in the same process, and otherwise wraps it in UnionServiceProxy.
 */
package com.qihoo360.union.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.qihoo360.union.download.ApkItem;

public abstract class UnionServiceStub extends Binder implements IUnionService {
	public UnionServiceStub() {
		// attachInterface makes queryLocalInterface return this object for the descriptor, which
		// asInterface relies on.
		attachInterface(this, "com.qihoo360.union.service.IUnionService");
	}

	public static IUnionService asInterface(IBinder binder) {
		IUnionService service;
		if (binder == null)
			service = null;
		else {
			IInterface local = binder.queryLocalInterface("com.qihoo360.union.service.IUnionService");
			// A missing local interface means the binder is remote, so calls must go through the
			// proxy.
			if ((local == null) || (!(local instanceof IUnionService))) {
				service = new UnionServiceProxy(binder);
			} else {
				service = (IUnionService)local;
			}
		}
                return service;
	}

	public IBinder asBinder() {
		return this;
	}

	public boolean onTransact(int code, Parcel source, Parcel reply,
			int flags) throws RemoteException {
		boolean handled = true;

		switch (code) {
		// Answers interface-descriptor queries with the same descriptor string the proxy writes as
		// its token.
		case INTERFACE_TRANSACTION:
			reply.writeString("com.qihoo360.union.service.IUnionService");
			break;
		case 1:
			// enforceInterface checks the token written by UnionServiceProxy and throws
			// SecurityException on a mismatch.
			source.enforceInterface("com.qihoo360.union.service.IUnionService");
			// Reads the presence flag first. ApkItem.CREATOR is a raw Creator, so the result needs
			// a cast.
			boolean result = downloadApk(source.readInt() != 0 ? (ApkItem) ApkItem.CREATOR.createFromParcel(source)
							: null);
			reply.writeNoException();
			// Encoded as 1 or 0, which the proxy reads back as nonzero or zero.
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
			// Unknown codes fall through to Binder.onTransact, which decides the returned handled
			// value.
			handled = super.onTransact(code, source, reply, flags);
                        break;
		}

		return handled;
	}
}
