package com.zalrebex.zangi.core.services.transfer.api;

/** What a transfer tells its caller, on the main thread. */
public interface TransferCallback {

	void onStarted(int transferId);

	void onProgress(int transferId, long percent);

	void onCompleted(int transferId, String localFileName);

	/** A transfer that could not start or that failed; -1 when it never got an id. */
	void onFailed(int transferId);

	void onError(int transferId, Object result);

	void onCanceled();

	void onStorageFull(int transferId);
}
