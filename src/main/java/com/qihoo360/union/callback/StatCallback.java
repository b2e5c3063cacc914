package com.qihoo360.union.callback;

/**
 * Answers of a StatTask, delivered on the main thread. Mode 0 answers with onSuccess or
 * onFailure, modes 1 to 3 with onEvent; each user overrides only the answers it needs.
 */
public interface StatCallback {
	/** Mode 0: the parsed response map (errno, errmsg, packageId, data). */
	default void onSuccess(int mode, Object result) {
	}

	/** Mode 0: the HTTP status, or -1 when no answer could be read. */
	default void onFailure(int mode, int status) {
	}

	/** Modes 1 to 3: what is the mode, obj the HTTP status as an Integer (-1 without answer). */
	default void onEvent(int what, Object obj) {
	}

	/**
	 * StatTask never calls this.
	 */
	default void onProgress(int current, int total) {
	}
}
