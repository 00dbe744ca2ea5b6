package com.zalrebex.zangi.core.conversation.db;

import android.content.Context;

import com.zalrebex.zangi.core.model.sms.GroupMember;

import java.util.List;

/** The people of the chats as stored with their groups. */
public class ContactDao {

	private final GroupDao groupDao;

	public ContactDao(Context context) {
		groupDao = new GroupDao(context);
	}

	/** The owner of the group, or null. */
	public GroupMember getGroupCreator(Long groupId) {
		List<GroupMember> owners = groupDao.getMembers("m_member_group_id = ? AND m_memberrole = ?",
				String.valueOf(groupId), String.valueOf(GroupMember.MemberRole.GROUP_OWNER.ordinal()));
		return owners.isEmpty() ? null : owners.get(0);
	}

	/** Members kicked whose kick the server has not confirmed yet. */
	public List<GroupMember> getKickedMembers() {
		return groupDao.getMembers("m_memberrole = ?", String.valueOf(GroupMember.MemberRole.KICKED_USER.ordinal()));
	}
}
