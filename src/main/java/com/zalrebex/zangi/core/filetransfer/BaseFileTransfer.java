/*
 * Runs S3 uploads and downloads through the AWS TransferUtility for any item type T, and leaves it
 * to subclasses to map an item to a bucket, key and local file (fetchTransferInfo) and to an id
 * (getTransferId). upload and download queue their work on a one-thread executor, which asks the
 * subclass for transfer entries and starts one AWS transfer per entry. Each started or resumed
 * transfer gets an AwsTransferListener, stored in a map keyed by the AWS transfer id. The state
 * listener handed to each one drops that entry in onTransferFinished. registerAwsCallback later
 * binds a caller's callback to a stored listener and replays the current state on the main thread.
 */
package com.zalrebex.zangi.core.filetransfer;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.amazonaws.AmazonClientException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.retry.PredefinedRetryPolicies;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.zalrebex.zangi.AppComponents;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.services.transfer.api.FileTransferService;
import com.zalrebex.zangi.core.services.transfer.api.TransferCallback;
import com.zalrebex.zangi.core.services.transfer.api.TransferStateListener;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.AppLogger;
import com.zalrebex.zangi.core.util.PhoneUtils;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class BaseFileTransfer<T, V> implements FileTransferService<T, V> {

    /**
     * Holds the listeners of live transfers, keyed by the AWS id taken from the observer, not by
     * getTransferId. putTransferListener keeps at most one per id. It is concurrent because the
     * transfer executor, the callback executor and callers of resume all touch it.
     */
    private final Map<Integer, AwsTransferListener> callbacks = (new ConcurrentHashMap<>());
    /**
     * Callbacks replayed by registerAwsCallback are posted here, so they run on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * With zero core threads, at most one thread and an unbounded queue, tasks run one at a time
     * in submission order. The lone thread ends after 100 ms idle, and a new one is made for the
     * next task.
     */
    private ExecutorService awsCallbackExecutor = new ThreadPoolExecutor(0, 1, 100L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(),
            new ThreadFactory() {
                public Thread newThread(Runnable runnable) {
                    Thread thread = new Thread(runnable, "AWS CALLBACK ThreadExecutor");
                    thread.setPriority(5);
                    return thread;
                }

            });

    /**
     * Uses the same one-at-a-time setup as the callback executor. upload and download run
     * fetchTransferInfo and start transfers here, so this class never builds two requests'
     * transfer info at once.
     */
    private ExecutorService singleThreadExecutor = new ThreadPoolExecutor(0, 1, 100L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(),
            new ThreadFactory() {
                public Thread newThread(Runnable runnable) {
                    Thread thread = new Thread(runnable, "ZangiFileTransferServiceImpl SingleThreadExecutor Thread");
                    thread.setPriority(5);
                    return thread;
                }
            });
    private TransferUtility transferUtility;
    private AmazonS3Client s3Client;

    /**
     * Passed to every AwsTransferListener this class creates. The constructor sets it once, to
     * drop the map entry when a transfer finishes.
     */
    private TransferStateListener listener;

    private TransferStateListener getListener() {
        return listener;
    }

    private void setListener(TransferStateListener listener) {
        this.listener = listener;
    }

    @Override
    public TransferState getTransferState(int transferId) {
        TransferObserver observer = getTransferObserver(transferId);
        // When no observer is found, either because the id is negative or because the utility
        // returns null, the result is UNKNOWN.
        return observer != null ? observer.getState() : TransferState.UNKNOWN;
    }

    public TransferObserver getTransferObserver(int transferId) {
        // Negative ids are rejected here without querying TransferUtility, so getTransferState and
        // registerAwsCallback get null for them.
        return transferId < 0 ? null : transferUtility.getTransferById(transferId);
    }

    /**
     * Builds the single S3 client and TransferUtility that every later method uses, and sets the
     * state listener that the start and resume methods read when creating listeners.
     */
    protected BaseFileTransfer() {
        ClientConfiguration clientConfiguration = new ClientConfiguration();
        // Below API 18 only one connection is allowed; otherwise three.
        if (Build.VERSION.SDK_INT < 18) {
            clientConfiguration.setMaxConnections(1);
        } else {
            clientConfiguration.setMaxConnections(3);
        }

        clientConfiguration.setRetryPolicy(PredefinedRetryPolicies.getDynamoDBDefaultRetryPolicy());
        // Socket and connection timeouts are both 30 * 1000 = 30000 ms, that is 30 seconds.
        clientConfiguration.setSocketTimeout(30 * 1000);
        clientConfiguration.setConnectionTimeout(30 * 1000);
        // Credentials come from AppConstants. This one client is shared by TransferUtility,
        // deleteObject and createBucketIfNotExist.
        s3Client = new AmazonS3Client(new BasicAWSCredentials(AppConstants.awsAccessKeyId,
                AppConstants.awsSecretKey), clientConfiguration);
        // An endpoint in the settings (an S3-compatible server) is addressed path-style.
        String endpoint = AppComponents.getInstance().getConfigService().getString(AppConstants.s3EndpointKey, null);
        if (endpoint != null) {
            s3Client.setEndpoint(endpoint);
            s3Client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
        }
        transferUtility = new TransferUtility(s3Client, ZangiApplication.getContext());
        setListener(new TransferStateListener() {
            @Override
            public void onTransferFinished(int transferId) {
                removeTransferListener(transferId);
            }
        });
    }

    @Override
    public void upload(final T object, final TransferCallback callback) {
        // The work is queued, so upload returns at once. callback may fire later, either from the
        // executor thread with onFailed(-1) or through the transfer listener.
        singleThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // false asks the subclass for upload entries. A null list is reported once as
                // onFailed(-1). An empty list starts nothing and reports nothing.
                List<FileTransferInfo> info = fetchTransferInfo(object, false);
                if (info != null) {
                    for (Iterator<FileTransferInfo> iterator = info.iterator(); iterator.hasNext();) {
                        FileTransferInfo fti = iterator.next();
                        // Each null entry fails on its own, so a list with two null entries calls
                        // onFailed(-1) twice while the other entries still start.
                        if (fti != null) {
                            startUpload(getTransferId(object), fti.getBucket(), fti.getKey(), fti.getFile(), callback);
                        } else {
                            AppLogger.error(TAG, " _FILE_TRANS_LOG_TAG_ upload().onError NULL FileTransferInfo id = " + getTransferId(object));
                            if (callback != null) {
                                callback.onFailed(-1);
                            }
                        }
                    }
                } else {
                    if (callback != null) {
                        callback.onFailed(-1);
                    }
                    AppLogger.error(TAG, "upload() Can not fetch Transfer info ");
                }

            }
        });
    }

    /**
     * Runs on the transfer executor. id appears only in the log line, while the map entry uses the
     * AWS id from the observer.
     */
    public void startUpload(V id, String _bucket, String _key, File _file, TransferCallback callback) {
        // A missing file ends the call here with only a log line: no transfer starts and callback
        // is not called.
        if (!_file.exists()) {
            AppLogger.error(TAG, "File to upload Not exist !!!!");
            return;
        }
        AppLogger.debug(TAG, " _FILE_TRANS_LOG_TAG_ upload() id = " + id + " _bucket = " + _bucket + " _key = " + _key + " _file.path = " + _file.getAbsolutePath());
        // Bucket creation finishes before the upload is queued.
        createBucketIfNotExist(_bucket);
        TransferObserver trObserver = transferUtility.upload(_bucket, _key, _file);
        AwsTransferListener transferListener = new AwsTransferListener(this, trObserver, callback, getListener(), false);
        // The observer reports to transferListener, and the map entry lets registerAwsCallback and
        // removeTransferListener find it by the same AWS id.
        trObserver.setTransferListener(transferListener);
        putTransferListener(transferListener, trObserver.getId());
    }

    @Override
    public void download(final T object, final TransferCallback callback) {
        // Follows the same flow as upload, but with fetchTransferInfo(object, true), and each
        // entry's private flag is passed on to the listener.
        singleThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                List<FileTransferInfo> res = fetchTransferInfo(object, true);
                if (res != null) {
                    for (Iterator<FileTransferInfo> iterator = res.iterator(); iterator.hasNext();) {
                        FileTransferInfo fti = iterator.next();
                        if (fti != null) {
                            startDownload(getTransferId(object), fti.getBucket(), fti.getKey(), fti.getFile(), fti.isPrivate(), callback);
                        } else {
                            AppLogger.error(TAG, " _FILE_TRANS_LOG_TAG_ download().onError NULL FileTransferInfo id = " + getTransferId(object));
                            if (callback != null) {
                                callback.onFailed(-1);
                            }
                        }
                    }

                } else {
                    AppLogger.error(TAG, "download() Can not fetch Transfer info ");
                    if (callback != null) {
                        callback.onFailed(-1);
                    }
                }

            }
        });
    }

    public void startDownload(V id, String _bucket, String _key, File _file, boolean aPrivate, TransferCallback callback) {
        // TransferUtility writes into _file, so a missing file is first created empty, along with
        // any missing parent folders. An IOException ends the call with no transfer and no
        // callback.
        if (!_file.exists()) {
            try {
                File parentFile = _file.getParentFile();
                if(!parentFile.exists()){
                    // A failed mkdirs is only logged. createNewFile then throws IOException
                    // because the parent is missing, and the method returns.
                    boolean mkdirs = parentFile.mkdirs();
                    AppLogger.error(TAG, " _FILE_TRANS_LOG_TAG_ File to download ParentFile Not exist but isdircreated = " + mkdirs);
                }
                boolean newFile = _file.createNewFile();
                AppLogger.error(TAG, " _FILE_TRANS_LOG_TAG_ File to download Not exist but created = " + newFile);
            } catch (IOException e) {
                AppLogger.error(TAG, " _FILE_TRANS_LOG_TAG_ File to download Not exist !!!! IOException = " + e.toString());
                return;
            }
        }

        AppLogger.debug(TAG, " _FILE_TRANS_LOG_TAG_ download() id = " + id + " _bucket = " + _bucket + " _key = " + _key + " _file.path = " + _file.getAbsolutePath());
        TransferObserver trObserver = transferUtility.download(_bucket, _key, _file);

        AwsTransferListener transferListener = new AwsTransferListener(this, trObserver, callback, getListener(), aPrivate);
        trObserver.setTransferListener(transferListener);
        putTransferListener(transferListener, trObserver.getId());
    }

    /**
     * Deletion runs on a new thread for each call, so this method returns at once and reports no
     * result. An AmazonClientException is only logged.
     */
    public void deleteObject(final String bucket, final String key) {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    s3Client.deleteObject(bucket, key);
                } catch (AmazonClientException e) {
                    AppLogger.error(TAG, "_deleteObject_  AmazonClientException = " + e.toString());
                }
            }
        })).start();
    }

    /**
     * Runs on the caller's thread (the transfer executor). Any exception, not only
     * AmazonClientException, is caught and logged.
     */
    public void createBucketIfNotExist(final String bucketName) {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The check and the create are separate requests. A failure in either, such as
                    // another client creating the bucket in between, is caught and logged, and
                    // startUpload still queues the upload.
                    if (!s3Client.doesBucketExist(bucketName))
                        s3Client.createBucket(bucketName);
                } catch (Exception e) {
                    AppLogger.error(TAG, "_createBucketIfNotExist_  AmazonClientException = " + e.toString());
                }
            }
        })).run();
    }

    @Override
    public boolean cancel(int id) {
        boolean result = false;
        if (id >= 0) {
            result = transferUtility.cancel(id);
        } else {
            AppLogger.debug(TAG, " _FILE_TRANS_LOG_TAG_ invalid transfer ID cancel().result = " + result);
        }
        AppLogger.debug(TAG, " _FILE_TRANS_LOG_TAG_  cancel().result = " + result);
        return result;
    }

    @Override
    public void resume(int id, TransferCallback callback) {
        // Resumes with the private flag set to false.
        resumeTransfer(id, false, callback);
    }

    @Override
    public void resume(int id, boolean pr, TransferCallback callback) {
        resumeTransfer(id, pr, callback);
    }

    /**
     * A resumed transfer gets a fresh AwsTransferListener with the new callback. If the id is
     * negative or resume returns null, only an error is logged and callback is never called.
     */
    private void resumeTransfer(int transferId, boolean isPrivate, TransferCallback callback) {
        TransferObserver trObserver = null;
        if (transferId >= 0) {
            trObserver =  transferUtility.resume(transferId);
        }
        if (trObserver != null) {
            AwsTransferListener transferListener = new AwsTransferListener(this, trObserver, callback, getListener(), isPrivate);
            trObserver.setTransferListener(transferListener);
            // resume keeps the transfer id, so this replaces the listener stored when the transfer
            // started and first clears it from its old observer.
            putTransferListener(transferListener, trObserver.getId());
        } else {
            AppLogger.error(TAG, "Can not Resume transferObserver = null for _id = " + transferId);
        }
    }

    /**
     * Keeps one listener per id. An existing entry's observer has its listener cleared and the
     * entry is dropped before the new one is stored, so the old listener is detached.
     */
    private void putTransferListener(final AwsTransferListener transferListener, int id) {
        if (callbacks.containsKey(id)) {
            AppLogger.info(TAG, " _FILE_TRANS_LOG_TAG_ _removeOldTransferListener_ containsKey _transferId = " + id);
            AwsTransferListener oldKey = callbacks.get(id);
            if (oldKey != null) {
                TransferObserver transferObserver = oldKey.getObserver();
                if (transferObserver != null) {
                    transferObserver.cleanTransferListener();
                }
            }
            callbacks.remove(id);
        } else {
            AppLogger.debug(TAG, " _FILE_TRANS_LOG_TAG_ _removeOldTransferListener_ NOT containsKey _transferId = " + id);
        }
        callbacks.put(id, transferListener);
    }

    /**
     * Reached through the state listener when a transfer finishes. ConcurrentHashMap holds no null
     * values, so lst is null only if another thread removed the entry between containsKey and get.
     */
    private void removeTransferListener(int transferId) {
        if (callbacks.containsKey(transferId)) {
            AwsTransferListener lst = callbacks.get(transferId);
            if (lst != null) {
                TransferObserver transObs = lst.getObserver();
                if (transObs != null) {
                    transObs.cleanTransferListener();
                    AppLogger.info(TAG, " _FILE_TRANS_LOG_TAG_ _removeTransferListenerFromMap_ cleanTransferListener _transferId = " + transferId);
                }
            } else {
                AppLogger.error(TAG, " _FILE_TRANS_LOG_TAG_ _removeTransferListenerFromMap_ cleanTransferListener  transferObserver is NULL _transferId = " + transferId);
            }
            callbacks.remove(transferId);
        } else {
            AppLogger.debug(TAG, " _FILE_TRANS_LOG_TAG_ _removeTransferListenerFromMap_ NOT containsKey _transferId = " + transferId);
        }
    }

    /**
     * Gives the subclass's id for an item. Here it is used only in log lines.
     */
    public abstract V getTransferId(T obj);

    @Override
    public void registerAwsCallback(final int id, final TransferCallback callback) {
        awsCallbackExecutor.execute(new Runnable() {
            @Override
            public void run() {
                long l = System.currentTimeMillis();
                AwsTransferListener transferListener = callbacks.get(id);
                TransferObserver observer = null;
                if (transferListener != null) {
                    observer = transferListener.getObserver();
                    transferListener.setCallback(id, callback);
                    AppLogger.info(FileTransferService.TAG, " _FILE_TRANS_LOG_TAG_ _registerAwsCallback_ registerAwsCallback ");
                }else{
                    observer = getTransferObserver(id);
                    AppLogger.debug(FileTransferService.TAG, " _FILE_TRANS_LOG_TAG_ _registerAwsCallback_ NOT containsKey ");
                }
                if (observer != null) {
                    // The percent is computed before any refresh, so a progress report uses the
                    // byte counts read here.
                    final long percent = PhoneUtils.percentOf(observer.getBytesTransferred(), observer.getBytesTotal());
                    // A fully transferred observer may still report a stale state
                    if (percent == 100) {
                       observer.refresh();
                    }
                    final TransferObserver completedObserver;
                    // IN_PROGRESS and WAITING fall through to WAITING_FOR_NETWORK, so all three
                    // post onProgress with the percent above. Only COMPLETED posts onCompleted,
                    // and any other state posts nothing.
                    switch (observer.getState()) {
                        case IN_PROGRESS: {
                        }
                        case WAITING: {
                        }
                        case WAITING_FOR_NETWORK: {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (callback != null) {
                                        callback.onProgress(id, percent);
                                    }
                                }
                            });
                            break;
                        }
                        case COMPLETED: {
                            // observer is assigned twice above, so the Runnable cannot capture it;
                            // this final copy can be captured.
                            completedObserver = observer;
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (callback != null) {
                                        callback.onCompleted(id, completedObserver.getAbsoluteFilePath());
                                    }
                                }
                            });
                            break;
                        }
                    }
                }
                // Logs how long the lookup and posting took, in milliseconds.
                AppLogger.debug(FileTransferService.TAG, "AWS_ADAPTER_DURATIO = " + (System.currentTimeMillis() - l) + "  registerAwsCallback ");
            }
        });
    }

    @Override
    public boolean isEnabled() {
        // Both flags are constant true in this class.
        return true;
    }

    @Override
    public boolean isResumable() {
        return true;
    }

    /**
     * Returns one entry per transfer to start. As upload and download show, null means the item
     * cannot be transferred at all, and each null entry fails on its own.
     */
    public abstract List<FileTransferInfo> fetchTransferInfo(T object, boolean isDownload);
}
