package com.zalrebex.zangi.core.services.transfer.api;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;

/** Moves the files of objects of type T, whose transfers are known by ids of type V. */
public interface FileTransferService<T, V> {

	String TAG = FileTransferService.class.getSimpleName();

	TransferState getTransferState(int transferId);

	void upload(T object, TransferCallback callback);

	void download(T object, TransferCallback callback);

	boolean cancel(int transferId);

	void resume(int transferId, TransferCallback callback);

	void resume(int transferId, boolean isPrivate, TransferCallback callback);

	void registerAwsCallback(int transferId, TransferCallback callback);

	boolean isEnabled();

	boolean isResumable();
}
