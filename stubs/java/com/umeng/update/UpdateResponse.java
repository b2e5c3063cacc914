// Stand-in for Umeng's UpdateResponse: the newer version found by an update check.
package com.umeng.update;

public class UpdateResponse {
	public String version;
	public String updateLog;
	public String path;
}
