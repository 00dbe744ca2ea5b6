/*
 * Adapts the S3 transfer base to chat messages: the message id is the transfer id, and
 * fetchTransferInfo turns a message into one bucket, key and local file. For downloads it builds
 * the remote location from the sender and, in groups, the room. It then names a local file in the
 * files folder by message type, creates that file empty and stores its path on the message. For
 * uploads it picks the source file by type, compresses videos without a readable video track, and
 * saves status and size changes through the messaging service before returning the entry. On
 * errors the message is marked as failed and null or an empty list is returned.
 */
package com.zalrebex.zangi.core.filetransfer;

import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;

import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.ZangiFileInfo;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.messaging.MessagingService;
import com.zalrebex.zangi.core.messaging.StoragePaths;
import com.zalrebex.zangi.core.util.AppLogger;
import com.zalrebex.zangi.core.util.DeviceUtils;
import com.zalrebex.zangi.core.util.PhoneUtils;
import com.zalrebex.zangi.core.util.video.CompressionParams;
import com.zalrebex.zangi.core.util.video.VideoCompressor;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class ZangiMessageTransfer extends BaseFileTransfer<ZangiMessage, String> {

    /**
     * Gives access to message storage, failure marking and compression broadcasts. getListener
     * returns it.
     */
    private MessagingService messageManager;

    public ZangiMessageTransfer(MessagingService messagingService) {
        setMessageManager(messagingService);
    }

    /**
     * This is private, so it does not replace BaseFileTransfer's getListener, which remains the
     * transfer state listener.
     */
    private MessagingService getListener() {
        return messageManager;
    }

    private void setMessageManager(MessagingService zangiMessageManager) {
        this.messageManager = zangiMessageManager;
    }

    @Override
    public String getTransferId(ZangiMessage message) {
        return message.getMsgId();
    }

    @Override
    public List<FileTransferInfo> fetchTransferInfo(ZangiMessage message, boolean _isDownload) {

        List<FileTransferInfo> response = new ArrayList<>();
        AppLogger.debug(TAG, "_fetchTransferInfo_ _isDownload = " + _isDownload);
        if (_isDownload) {
            // isGroup stays false when no conversation is stored, so zangiConversation is non-null
            // whenever the group branch below uses it.
            boolean isGroup = false;
            Conversation zangiConversation = getListener().storage().getConversationByJid(message.getChat());
            if (zangiConversation != null) {
                isGroup = zangiConversation.isGroup();
            }
            // One-to-one: bucket is getPictureBucket(false) + "/" + sender without domain, and key
            // is the message id (rel for thumbnails). Group: bucket is getPictureBucket(true) + "/" + room uid, and key
            // is sender + "/" + message id, or sender + "/" + rel for thumbnails.
            String bucket = message.getPictureBucket(false);
            String key;
            String cleanFrom = PhoneUtils.removeDomain(message.getFrom());
            bucket += "/" + cleanFrom;
            // A thumbnail's file was uploaded under its full message's id (rel).
            key = message.isThumbnailMessage() ? message.getRel() : message.getMsgId();
            if (isGroup) {
                bucket = message.getPictureBucket(true);
                bucket += "/" + zangiConversation.getGroup().getRoomUid();
                if (message.isThumbnailMessage()) {
                    key = cleanFrom + "/" + message.getRel();
                } else {
                    key = cleanFrom + "/" + key;
                }
            }
            // fileRemotePath is only logged; bucket and key above decide the remote location.
            String fileRemotePath = message.getFileRemotePath();
            AppLogger.info(TAG, "!!!!! start download key=" + fileRemotePath);
            // The local name starts as the message id. For example, msgId m1 of type IMAGE becomes
            // m1.jpg and VOICE becomes m1.m4a, while types not listed keep the bare id.
            String fileNameExt = message.getMsgId();
            File file = null;
            try {
                switch (message.getMsgType()) {
                    case VOICE:
                        fileNameExt = fileNameExt + ".m4a";
                        break;
                    case FILE:
                        ObjectMapper mapper = new ObjectMapper();
                        // File messages carry JSON in msgInfo. The stored full name gives the
                        // local name, which falls back to the message id if its last segment is
                        // empty, '.' or '..', and then gets a numbered suffix if the name is
                        // taken. A parse error goes to the catch below.
                        ZangiFileInfo fileInfo = mapper.readValue(message.getMsgInfo(), new TypeReference<ZangiFileInfo>() {
                        });
                        fileNameExt = lastPathSegment(fileInfo.getFullFileName(), fileNameExt);
                        fileNameExt = makeUniqueFileName(fileNameExt);
                        break;
                    case IMAGE:
                    case THUMB_IMAGE:
                        fileNameExt = fileNameExt + ".jpg";
                        break;
                    case VIDEO:
                    case THUMB_VIDEO:
                        fileNameExt = fileNameExt + ".mp4";
                        break;
                }

                // Without storage permission nothing is created and null is returned, which
                // BaseFileTransfer.download reports as onFailed(-1).
                if (DeviceUtils.hasStoragePermission()) {
                    String storeDirectory = StoragePaths.FILES_DIR;
                    String filePath = storeDirectory + fileNameExt;
                    file = new File(storeDirectory, fileNameExt);
                    // The path is stored on the message before the file exists, so it points at
                    // the download target.
                    message.setFilePath(filePath);
                    // For types other than FILE, a file with the same name is replaced. FILE names
                    // were already made unique, so this delete does not touch an earlier file for
                    // them.
                    if (file.exists()) {
                        boolean delete = file.delete();
                        AppLogger.debug(TAG, "isdelete = " + delete);
                    }
                    // If the file could not be created directly, opening a stream creates it
                    if (!file.createNewFile()) {
                        OutputStream outStream = null;
                        try {
                            outStream = new BufferedOutputStream(new FileOutputStream(file));
                        } catch (Exception e) {
                            AppLogger.error(TAG, "ufferedOutputStream e = " + e.getMessage());
                        } finally {
                            if (outStream != null) {
                                outStream.close();
                            }
                        }
                    }
                    FileTransferInfo info = new FileTransferInfo();
                    info.setBucket(bucket);
                    info.setKey(key);
                    info.setFile(file);
                    // One-to-one downloads are flagged private and group downloads are not. The
                    // flag is handed to the listener unchanged.
                    info.setPrivate(!isGroup);
                    response.add(info);
                } else {
                    AppLogger.error(TAG, "CANT CREATE FILE NO PERMISSION");
                    response = null;
                }
            } catch (Exception ex) {
                // Marks the message as failed and deletes the half-made file. response keeps
                // whatever was added before the exception.
                getListener().markFileLoadFailed(message);
                AppLogger.error(TAG, ex.getMessage());
                AppLogger.error(TAG, "!!!!!Fail to download file down" + fileRemotePath);
                if (file != null) {
                    boolean delete = file.delete();
                    if (!delete) {
                        AppLogger.error(TAG, "!!!!!Fail file can not be deleted" + StoragePaths.FILES_DIR + fileNameExt);
                    }
                }
            }
        } else {
            String cleanFrom = "";
            boolean isGroup = false;
            Conversation zangiConversation = getListener().storage().getConversationByJid(message.getChat());
            if (zangiConversation != null) {
                isGroup = zangiConversation.isGroup();
            } else {
                AppLogger.debug(TAG, "zangiConversation is null");
            }
            File _file = null;
            // Images, videos and their thumbnails upload from the temporary path, voice and files
            // from the final path. Other types leave _file null.
            switch (message.getMsgType()) {
                case IMAGE:
                    _file = new File(message.getTmpFilePath());
                    break;
                case VIDEO:
                    _file = new File(message.getTmpFilePath());
                    break;
                case VOICE:
                    _file = new File(message.getFilePath());
                    break;
                case FILE:
                    _file = new File(message.getFilePath());
                    break;
                case THUMB_IMAGE:
                    _file = new File(message.getTmpFilePath());
                    break;
                case THUMB_VIDEO:
                    _file = new File(message.getTmpFilePath());
                    break;
            }
            try {
                cleanFrom = PhoneUtils.removeDomain(message.getFrom());
                // Example: with sender 100 after removeDomain and msgId m1, a one-to-one upload
                // goes to getPictureBucket(false) + "/100" with key m1. In a group with room uid
                // r9, it goes to getPictureBucket(true) + "/r9" with key 100/m1, and a thumbnail
                // uses rel in place of m1. The download branch builds the same pair.
                String bucket = message.getPictureBucket(false);
                bucket += "/" + cleanFrom;
                String key;
                if (message.isThumbnailMessage()) {
                    key = message.getRel();
                } else {
                    key = message.getMsgId();
                }
                if (isGroup) {
                    bucket = message.getPictureBucket(true);
                    bucket += "/" + zangiConversation.getGroup().getRoomUid();
                    if (message.isThumbnailMessage()) {
                        key = cleanFrom + "/" + message.getRel();
                    } else {
                        key = cleanFrom + "/" + message.getMsgId();
                    }
                }
                boolean hasMetadata = false;
                if (message.getMsgType() == ZangiMessage.MessageType.VIDEO || message.getMsgType() == ZangiMessage.MessageType.THUMB_VIDEO) {
                    // A temporary file with the video-track key set is treated as ready to send. A
                    // missing temporary file, or one without that key, goes on to compression.
                    if (_file != null && _file.exists()) {
                        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                        mediaMetadataRetriever.setDataSource(ZangiApplication.getContext(), Uri.fromFile(_file));
                        hasMetadata = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO) != null;
                        mediaMetadataRetriever.release();
                    }
                    if (!hasMetadata) {
                        // Only one compression runs at a time. If the compressor is busy, the
                        // message gets status -4 and null is returned, so the caller reports
                        // onFailed(-1).
                        if (VideoCompressor.getInstance().isBusy()) {
                            message.setStatus(-4);
                            getListener().storage().updateMessage(message);
                            return null;
                        }
                        // Status -5 is saved before compressing, so storage shows the step in
                        // progress.
                        message.setStatus(-5);
                        getListener().storage().updateMessage(message);
                        boolean compressFailed = true;
                        final CompressionParams compressionParams = new CompressionParams();
                        // The picked video is compressed into the app's copy, which is uploaded.
                        compressionParams.inputPath = message.getFilePath();
                        compressionParams.outputPath = message.getTmpFilePath();
                        compressionParams.message = message;
                        VideoCompressor.getInstance().setup(compressionParams, message.getTmpFilePath());
                        // Compression runs only when setup produced a target size different from
                        // the original and the device runs API 18 (JELLY_BEAN_MR2) or later.
                        // Otherwise the original file at getFilePath is uploaded unchanged.
                        if (compressionParams.targetSize != compressionParams.originalSize && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                            compressionParams.result = VideoCompressor.getInstance().prepareOutput(compressionParams);
                            compressFailed = !VideoCompressor.getInstance().compress(compressionParams);
                        } else {
                            _file = new File(message.getFilePath());
                            compressFailed = false;
                        }
                        // A failure saves status -4, the same as a busy compressor, broadcasts
                        // COMPRESS_FAILED and returns null.
                        if (compressFailed) {
                            message.setStatus(-4);
                            getListener().storage().updateMessage(message);
                            getListener().broadcastCompressionProgress(0, MessagingService.CompressionState.COMPRESS_FAILED, message.getMsgId(), message.getMsgTypeOrdinal());
                            return null;
                        } else {
                            if (_file != null) {
                                // On success the stored size is that of the file now chosen, which
                                // is either the compressed temporary file or the original.
                                long fileLength = _file.length();
                                message.setFileSize(fileLength);
                            }
                            getListener().storage().updateMessage(message);
                            getListener().broadcastCompressionProgress(0, MessagingService.CompressionState.COMPRESSED, message.getMsgId(), message.getMsgTypeOrdinal());
                        }
                    }
                }
                // Status -2 is saved before the existence check, so a missing file still gets this
                // status before the catch marks it failed.
                message.setStatus(-2);
                getListener().storage().updateMessage(message);
                if (_file != null && !_file.exists()) {
                    throw new Exception("FILE TO SEND DOES NOT EXIST");
                } else {
                    FileTransferInfo info = new FileTransferInfo();
                    info.setBucket(bucket);
                    info.setKey(key);
                    info.setFile(_file);
                    // Uploads are never flagged private.
                    info.setPrivate(false);
                    response.add(info);
                }
            } catch (Exception ex) {
                AppLogger.error(TAG, "!!!!!Fail file upload");
                getListener().markFileLoadFailed(message);
                response = null;
                AppLogger.error(TAG, ex.getMessage(), ex);
            }
        }
        return response;

    }

    /**
     * Keeps the text after the last '/': docs/report.pdf gives report.pdf, and a name with no '/'
     * is kept whole. An empty result, '.' or '..' yields fallback.
     */
    private String lastPathSegment(String fileName, String fallback) {
        String name = fileName.substring(fileName.lastIndexOf('/') + 1);
        if (name.isEmpty() || name.equals(".") || name.equals("..")) {
            return fallback;
        }
        return name;
    }

    /**
     * Adds " (n)" before the extension until no file in the files folder has the name. If
     * report.pdf is taken, it tries report (1).pdf, then report (2).pdf. A name without a dot,
     * such as notes, becomes notes (1). count starts at 1 on each call, so the lowest free n wins.
     */
    private String makeUniqueFileName(String fileName) {
        int dot = fileName.lastIndexOf(".");
        String name = dot >= 0 ? fileName.substring(0, dot) : fileName;
        String extension = dot >= 0 ? fileName.substring(dot) : "";
        int count = 0;
        while (new File(StoragePaths.FILES_DIR + fileName).exists()) {
            count++;
            fileName = name + " (" + count + ")" + extension;
        }
        return fileName;
    }
}
