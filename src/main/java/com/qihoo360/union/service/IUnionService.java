/*
 * Binder interface the SDK side calls on UnionService: request or cancel a download, push a status
 * value, and start the service timer. UnionServiceProxy and UnionServiceStub map these four
 * methods to transaction codes 1 to 4.
 */
package com.qihoo360.union.service;

import android.os.IInterface;
import android.os.RemoteException;

import com.qihoo360.union.download.ApkItem;

public interface IUnionService extends IInterface {
	boolean downloadApk(ApkItem item) throws RemoteException;

	void cancelDownload(int id) throws RemoteException;

	void changeStatus(int status) throws RemoteException;

        void startTimer() throws RemoteException;
}
