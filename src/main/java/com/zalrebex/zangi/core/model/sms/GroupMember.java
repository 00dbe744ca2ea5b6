/*
 * Models one group member with its chat jid, its role stored as a MemberRole ordinal, its group
 * and its chat uid. A member is read from the m_ columns of a cursor or built from a number and a
 * role. Equality and ordering compare the chat jid both as stored and without its domain.
 */
package com.zalrebex.zangi.core.model.sms;

import android.database.Cursor;

import com.zalrebex.zangi.core.util.PhoneUtils;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

public class GroupMember implements Serializable, Comparable {
    long id; // m_id
    String chatJid; // m_chatjid
    @JsonIgnore
    long groupId; // m_member_group_id
    int role; // m_memberrole
    @JsonIgnore
    String chatUid; // m_member_chat_uid
    String memberJid; // m_memberjid

    public GroupMember(Cursor c) {
        setId(c.getLong(c.getColumnIndex("m_id")));
        setChatJid(c.getString(c.getColumnIndex("m_chatjid")));
        setGroupId(c.getLong(c.getColumnIndex("m_member_group_id")));
        setChatUid(c.getString(c.getColumnIndex("m_member_chat_uid")));
        setRole(c.getInt(c.getColumnIndex("m_memberrole")));
        setMemberJid(c.getString(c.getColumnIndex("m_memberjid")));
    }

    /**
     * memberJid must be non-null. Text without '@' gets the domain suffix, so '15550100' and
     * '15550100' plus the suffix end up with the same chatJid. id, groupId, chatUid and memberJid
     * stay unset.
     */
    public GroupMember(String memberJid, final MemberRole role) {
        if (!memberJid.contains("@")) {
            this.chatJid = memberJid + "@msg.chat.example";
        } else {
            this.chatJid = memberJid;
        }

        this.role = role.ordinal();
    }

    public GroupMember() {
    }

    public String getChatUid() {
        return chatUid;
    }

    public void setChatUid(String chatUid) {
        this.chatUid = chatUid;
    }

    public long getGroupId() {
        return groupId;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public int getRole() {
        return role;
    }

    public void setRole(int role) {
        this.role = role;
    }

    public String getChatJid() {
        return chatJid;
    }

    public void setChatJid(String chatJid) {
        this.chatJid = chatJid;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getMemberJid() {
        return memberJid;
    }

    public void setMemberJid(String memberJid) {
        this.memberJid = memberJid;
    }

    /**
     * Role, id and group are ignored: two members match when their chatJids are equal, or equal
     * after PhoneUtils.removeDomain. The argument must be a GroupMember, and both members need a
     * non-null chatJid.
     */
    @Override
    public boolean equals(Object o) {
        GroupMember groupMember = (GroupMember) o;
        final String cj = groupMember.getChatJid();
        final String myCj = getChatJid();
        return myCj.equals(cj) ||
                PhoneUtils.removeDomain(myCj).equals(PhoneUtils.removeDomain(cj)) ||
                super.equals(o);
    }

    public enum MemberRole {
        GROUP_USER, GROUP_OWNER, KICKED_USER
    }

    /**
     * Returns 0 for the same jid pairs that equals matches, so sorted collections treat those
     * members as duplicates.
     */
    @Override
    public int compareTo(Object o) {
        GroupMember groupMember = (GroupMember) o;
        final String cj = groupMember.getChatJid();
        final String myCj = getChatJid();
        // Unequal members are ordered by their numbers without the domain.
        return (myCj.equals(cj) ||
                PhoneUtils.removeDomain(myCj).equals(PhoneUtils.removeDomain(cj))) ? 0
                : PhoneUtils.removeDomain(myCj).compareTo(PhoneUtils.removeDomain(cj));
    }
}
