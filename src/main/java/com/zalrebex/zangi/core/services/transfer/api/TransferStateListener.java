package com.zalrebex.zangi.core.services.transfer.api;

/** Told when a transfer has finished, whatever its end. */
public interface TransferStateListener {
	void onTransferFinished(int transferId);
}
