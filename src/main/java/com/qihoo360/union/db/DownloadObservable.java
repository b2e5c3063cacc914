/*
 * Shares one Observable that first records download and install changes in AppTable and then sends
 * observers a Map describing the change. Each notify method writes to the database before calling
 * setChanged, without which notifyObservers delivers nothing. The map holds appId with
 * download_status or error, or pkgName for an install reset. The context passed to the first
 * getInstance call is kept for all later database calls; contexts passed later are ignored.
 */
package com.qihoo360.union.db;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;

public class DownloadObservable extends Observable {
    private static DownloadObservable instance;
    private static Context appContext;

    private DownloadObservable(Context context) {
        appContext = context;
    }
    
    public static DownloadObservable getInstance(Context context) {
        if (instance == null) {
            instance = new DownloadObservable(context);
        }
        return instance;
    }

    /**
     * Stores download status 4 on the app's rows, then sends error 1 together with appId.
     */
    public void notifyError(int appId) {
        AppTable.updateDownloadStatus(appContext, appId, 4);
        setChanged();
        Map params = new HashMap();
        params.put("error", 1);
        params.put("appId", appId);
        notifyObservers(params);
    }
    
    /**
     * Observers receive the same status value that was just written to the rows for appId.
     */
    public void notifyDownloadStatus(int appId, int status) {
        AppTable.updateDownloadStatus(appContext, appId, status);
        
        setChanged();
        Map params = new HashMap();
        params.put("download_status", status);
        params.put("appId", appId);
        notifyObservers(params);
    }
    
    /**
     * The app's download is given up: observers drop it as on an error.
     */
    public void removeDownload(int appId) {
        notifyError(appId);
    }

    /**
     * Observers receive only pkgName, after every row of that package has had its install state
     * reset.
     */
    public void notifyInstallReset(String pkgName) {
        AppTable.resetInstallByPackage(appContext, pkgName);
        setChanged();
        Map params = new HashMap();
        params.put("pkgName", pkgName);
        notifyObservers(params);
    }
}
