/*
 * Downloads one request's URL into its file on this worker thread and reports the outcome to the
 * callback. run() calls onStart, issues a GET on the shared named client, and streams the body in
 * 8 KB chunks, reporting a percentage only when it changes. end() then posts onComplete or onError
 * to the main looper. cancel() may be called from another thread: it sets the volatile flag and
 * aborts the in-flight request. The read loop and the posted end() both check that flag, so
 * nothing after the cancel reaches the callback.
 */
package com.qihoo360.union.download;

import android.os.Handler;
import android.os.Looper;

import com.qihoo360.union.net.HttpClientManager;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

/**
 * Downloads the request's url to the request's file, telling the callback the start, the
 * progress and the end (the end on the main thread, where the list's observers may change it).
 * cancel() stops it; after that the callback hears nothing more.
 */
public class DownloadThread extends Thread {
	private final DownloadRequest request;
	private final DownloadCallback callback;
	/**
	 * Volatile because cancel() writes it from another thread while run() and the runnable posted
	 * by end() read it; once true it is never reset.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Published for cancel() to abort from another thread; stays null until run() builds the
	 * request.
	 */
	private volatile HttpGet get;

	public DownloadThread(DownloadRequest request, DownloadCallback callback) {
		this.request = request;
		this.callback = callback;
	}

	public void cancel() {
		// A repeated cancel() returns here, so onCancel is called at most once, on the caller's
		// thread rather than posted like end()'s callbacks.
		if (cancelled)
			return;
		cancelled = true;
		// Read once into a local so the null check and the abort act on the same request.
		HttpGet g = get;
		if (g != null)
			g.abort();
		callback.onCancel(request);
	}

	public void run() {
		InputStream in = null;
		OutputStream out = null;
		try {
			callback.onStart(request);
			// HttpGet parses the string as a java.net.URI, which rejects a raw space; any other
			// bad URL throws and ends in end(false).
			get = new HttpGet(request.getUrl().replaceAll(" ", "%20"));
			// Covers a cancel() that ran before get was assigned, when there was no request yet to
			// abort.
			if (cancelled)
				return;
			HttpResponse response = HttpClientManager.getInstance().getClient("qihoo_union").execute(get);
			HttpEntity entity = response.getEntity();
			// Only 200 counts as success; any other status or a body-less response is reported as
			// an error.
			if (response.getStatusLine().getStatusCode() != 200 || entity == null) {
				end(false);
				return;
			}
			// getContentLength() is -1 when the server sends no length, so the request's own size
			// is used; if both are not positive, progress stays at 0.
			long total = entity.getContentLength() > 0 ? entity.getContentLength() : request.getSize();
			in = entity.getContent();
			out = new FileOutputStream(request.getFile());
			byte[] buffer = new byte[8192];
			long done = 0;
			// Starts at -1 so the first chunk is always reported, even at 0%.
			int last = -1;
			int n;
			while ((n = in.read(buffer)) != -1) {
				if (cancelled)
					return;
				out.write(buffer, 0, n);
				done += n;
				// Example: total 2,000,000 and done 1,000,000 give 50. The min caps it at 100 when
				// the body runs past a fallback size.
				int progress = total > 0 ? (int) Math.min(100, done * 100 / total) : 0;
				if (progress != last) {
					last = progress;
					callback.onProgress(request, progress);
				}
			}
			// Closed before end(true), so the file is complete when onComplete runs; nulling it
			// keeps the finally block from closing it again.
			out.close();
			out = null;
			end(true);
		} catch (Exception e) {
			// Every failure lands here, including the exception an abort from cancel() causes;
			// end() then drops it because the flag is set.
			end(false);
		} finally {
			try {
				if (out != null)
					out.close();
				if (in != null)
					in.close();
			} catch (Exception e) {
			}
			// Runs on every exit, including the early returns after a cancel, whether or not the
			// body was read to the end.
			if (get != null)
				get.abort();
		}
	}

	/**
	 * The flag is checked when the runnable runs on the main thread, so a cancel between the post
	 * and its delivery still suppresses the callback.
	 */
	private void end(final boolean complete) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (cancelled)
					return;
				if (complete)
					callback.onComplete(request);
				else
					callback.onError(request, "下载失败");
			}
		});
	}
}
