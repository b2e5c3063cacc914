/*
 * Carries one download's url, display name, expected size and target file through plain setters
 * with no checks.
 */
package com.qihoo360.union.download;

import java.io.File;

/**
 * What DownloadThread fetches: the url, saved to file; name is shown to the user.
 */
public class DownloadRequest {
	/**
	 * Has a setter only, so nothing in this class reads it back.
	 */
	private String localFileName;
	private String name;
	private String url;
	private long size;
	private File file;

	public void setLocalFileName(String localFileName) {
		this.localFileName = localFileName;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}
}
