package com.zalrebex.zangi.core.conversation.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.core.model.sms.GroupChat;
import com.zalrebex.zangi.core.model.sms.GroupMember;

import java.util.ArrayList;
import java.util.List;

/** Rows of t_group and of its members (t_group_member). A group is loaded with its members. */
public class GroupDao {

	private final Context context;

	public GroupDao(Context context) {
		this.context = context;
	}

	/** Null when no group has this id (one-to-one chats ask with 0). */
	public GroupChat getGroupById(Long id) {
		return id == null ? null : findGroup("g_group_id = ?", String.valueOf(id));
	}

	/** The group whose room uid (its conversation's jid) is this jid, or null. */
	public GroupChat getGroupByJid(String jid) {
		return jid == null ? null : findGroup("g_uid = ?", jid);
	}

	private GroupChat findGroup(String where, String arg) {
		Cursor c = DatabaseProvider.getReadableDatabase(context).query("t_group", null, where, new String[]{arg}, null, null, null);
		try {
			if (!c.moveToFirst()) {
				return null;
			}
			GroupChat group = new GroupChat(c);
			group.setMembers(getMembers("m_member_group_id = ?", String.valueOf(group.getGroupId())));
			return group;
		} finally {
			c.close();
		}
	}

	List<GroupMember> getMembers(String where, String... args) {
		List<GroupMember> members = new ArrayList<GroupMember>();
		Cursor c = DatabaseProvider.getReadableDatabase(context).query("t_group_member", null, where, args, null, null, "m_id");
		try {
			while (c.moveToNext()) {
				members.add(new GroupMember(c));
			}
		} finally {
			c.close();
		}
		return members;
	}

	/** Stores a new group and its members; the group gets its row id. */
	public void insertGroup(GroupChat group) {
		long id = DatabaseProvider.getWritableDatabase(context).insert("t_group", null, toContentValues(group));
		group.setGroupId(id);
		saveMembers(group);
	}

	/** Overwrites the group's row, matched by its id, and its members. False when no row matched. */
	public boolean updateGroup(GroupChat group) {
		int rows = DatabaseProvider.getWritableDatabase(context).update("t_group", toContentValues(group),
				"g_group_id = ?", new String[]{String.valueOf(group.getGroupId())});
		if (rows > 0) {
			saveMembers(group);
		}
		return rows > 0;
	}

	private void saveMembers(GroupChat group) {
		SQLiteDatabase db = DatabaseProvider.getWritableDatabase(context);
		db.delete("t_group_member", "m_member_group_id = ?", new String[]{String.valueOf(group.getGroupId())});
		for (GroupMember member : group.getMembers()) {
			member.setGroupId(group.getGroupId());
			member.setChatUid(group.getRoomUid());
			insertMember(member);
		}
	}

	public void insertMember(GroupMember member) {
		ContentValues cv = new ContentValues();
		cv.put("m_chatjid", member.getChatJid());
		cv.put("m_member_group_id", member.getGroupId());
		cv.put("m_member_chat_uid", member.getChatUid());
		cv.put("m_memberrole", member.getRole());
		cv.put("m_memberjid", member.getMemberJid());
		member.setId(DatabaseProvider.getWritableDatabase(context).insert("t_group_member", null, cv));
	}

	/** Removes the member's rows in its group, matched by its jid. */
	public void deleteMember(GroupMember member) {
		DatabaseProvider.getWritableDatabase(context).delete("t_group_member", "m_member_group_id = ? AND m_chatjid = ?",
				new String[]{String.valueOf(member.getGroupId()), member.getChatJid()});
	}

	private static ContentValues toContentValues(GroupChat group) {
		ContentValues cv = new ContentValues();
		cv.put("g_name", group.getTitle());
		cv.put("g_uid", group.getRoomUid());
		cv.put("g_state", group.getStateBits());
		cv.put("g_status", group.getDescription());
		cv.put("g_members", group.getMembersJson());
		cv.put("g_avatar", group.getAvatar());
		cv.put("g_type", group.getType());
		return cv;
	}
}
