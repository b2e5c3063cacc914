/*
 * Shows a message as a short Toast with the owning listener's context. ApkDownloadListener posts
 * it to its service's handler.
 */
package com.qihoo360.union.service;

import android.widget.Toast;

class ToastRunnable implements Runnable { 
	 private final String message; 
	 final ApkDownloadListener listener;
	 
	 ToastRunnable(ApkDownloadListener apkDownloadListener, String message) {
	 this.listener = apkDownloadListener; 
	 this.message = message; 
	 } 

	 public void run() { 
	 Toast.makeText(listener.context, message, Toast.LENGTH_SHORT).show(); 
	 }
}
