/*
 * Relays one S3 transfer's state, progress and error events to a replaceable TransferCallback by
 * posting each call to the main looper. A started flag makes onStarted fire once, whether a state
 * or a progress event arrives first. Terminal states also tell the state listener, but directly on
 * the reporting thread rather than through the handler. For private transfers, the S3 object is
 * deleted before completion is reported.
 */
package com.zalrebex.zangi.core.filetransfer;

import android.os.Handler;
import android.os.Looper;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.zalrebex.zangi.core.services.transfer.api.TransferCallback;
import com.zalrebex.zangi.core.services.transfer.api.TransferStateListener;
import com.zalrebex.zangi.core.util.PhoneUtils;

import java.io.IOException;

/**
 * Turns one S3 transfer's events into the app's TransferCallback calls, on the main thread. When
 * the transfer ends the state listener is told; a private download, once complete, is deleted
 * from S3, as it was meant for this device alone.
 */
public class AwsTransferListener implements TransferListener {

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final BaseFileTransfer<?, ?> owner;
	private final TransferObserver observer;
	private final TransferStateListener stateListener;
	private final boolean isPrivate;
	/**
	 * Volatile so that the main-thread read in post sees a callback set from another thread.
	 */
	private volatile TransferCallback callback;
	/**
	 * Becomes true at the first IN_PROGRESS state or progress event and is never reset, which
	 * keeps onStarted to a single call.
	 */
	private boolean started;

	public AwsTransferListener(BaseFileTransfer<?, ?> owner, TransferObserver observer, TransferCallback callback,
			TransferStateListener stateListener, boolean isPrivate) {
		this.owner = owner;
		this.observer = observer;
		this.callback = callback;
		this.stateListener = stateListener;
		this.isPrivate = isPrivate;
	}

	public TransferObserver getObserver() {
		return observer;
	}

	/**
	 * Also applies to calls already queued but not yet run, because post reads the field only when
	 * each call runs.
	 */
	public void setCallback(int id, TransferCallback callback) {
		this.callback = callback;
	}

	@Override
	public void onStateChanged(final int id, final TransferState state) {
		if (state == TransferState.IN_PROGRESS) {
			started(id);
		} else if (state == TransferState.COMPLETED) {
			final String path = observer.getAbsoluteFilePath();
			// The delete is requested on the reporting thread before onCompleted is even queued,
			// and only when a bucket is known.
			if (isPrivate && observer.getBucket() != null) {
				owner.deleteObject(observer.getBucket(), observer.getKey());
			}
			post(new Call() {
				public void on(TransferCallback c) {
					c.onCompleted(id, path);
				}
			});
		} else if (state == TransferState.FAILED) {
			post(new Call() {
				public void on(TransferCallback c) {
					c.onFailed(id);
				}
			});
		} else if (state == TransferState.CANCELED) {
			post(new Call() {
				public void on(TransferCallback c) {
					c.onCanceled();
				}
			});
		}
		// Called directly rather than posted, so it does not wait for the main thread or depend on
		// a callback being set.
		if (state == TransferState.COMPLETED || state == TransferState.FAILED || state == TransferState.CANCELED) {
			stateListener.onTransferFinished(id);
		}
	}

	/** The first sign of a running transfer (its state, or its progress when the state came first). */
	private void started(final int id) {
		if (!started) {
			started = true;
			post(new Call() {
				public void on(TransferCallback c) {
					c.onStarted(id);
				}
			});
		}
	}

	@Override
	public void onProgressChanged(final int id, long bytesCurrent, long bytesTotal) {
		started(id);
		final long percent = PhoneUtils.percentOf(bytesCurrent, bytesTotal);
		post(new Call() {
			public void on(TransferCallback c) {
				c.onProgress(id, percent);
			}
		});
	}

	@Override
	public void onError(final int id, final Exception ex) {
		// Storage-full is told apart from other errors by an IOException whose message holds
		// ENOSPC; String.valueOf turns a null message into "null", so contains cannot throw.
		final boolean full = ex instanceof IOException && String.valueOf(ex.getMessage()).contains("ENOSPC");
		post(new Call() {
			public void on(TransferCallback c) {
				if (full) {
					c.onStorageFull(id);
				} else {
					c.onError(id, ex);
				}
			}
		});
	}

	private interface Call {
		void on(TransferCallback callback);
	}

	private void post(final Call call) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				// The field is read once per run, so a callback swapped after queuing still gets
				// the call, and a null callback silently drops it.
				TransferCallback c = callback;
				if (c != null) {
					call.on(c);
				}
			}
		});
	}
}
