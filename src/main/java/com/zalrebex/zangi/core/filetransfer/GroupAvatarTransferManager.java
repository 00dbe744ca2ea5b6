package com.zalrebex.zangi.core.filetransfer;

import com.zalrebex.zangi.core.messaging.StoragePaths;
import com.zalrebex.zangi.core.model.sms.Conversation;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Moves group avatars through S3: one object a group, under its room uid, shared by the members;
 * locally the group's "avatar.png" in the files folder.
 */
public class GroupAvatarTransferManager extends BaseFileTransfer<Conversation, Long> {

	/** The bucket of the group avatars. */
	public static final String BUCKET = "bipme-group-avatars";

	@Override
	public Long getTransferId(Conversation conversation) {
		return conversation.getConversationId();
	}

	/** The local file of a group's avatar. */
	public static File avatarFile(Conversation conversation) {
		return new File(StoragePaths.FILES_DIR + "groups/" + conversation.getGroup().getRoomUid(), "avatar.png");
	}

	@Override
	public List<FileTransferInfo> fetchTransferInfo(Conversation conversation, boolean isDownload) {
		if (conversation == null || conversation.getGroup() == null) {
			return null;
		}
		File file = avatarFile(conversation);
		file.getParentFile().mkdirs();
		FileTransferInfo info = new FileTransferInfo();
		info.setBucket(BUCKET);
		info.setKey(conversation.getGroup().getRoomUid() + "/avatar");
		info.setFile(file);
		List<FileTransferInfo> list = new ArrayList<FileTransferInfo>();
		list.add(info);
		return list;
	}
}
