/*
 * Models a group chat: its identity, title, description, avatar, member list and a set of
 * GroupState flags. Instances are built from a database row, from the group JSON object, or by
 * initFromContacts when a group is created locally, and toJson turns one back into that JSON form.
 * The state set is stored as an int through toBitmask and fromBitmask. Members are matched by
 * GroupMember.equals, which compares numbers without their domain, and addMember, containsMember
 * and removeMember all follow that rule.
 */
package com.zalrebex.zangi.core.model.sms;

import android.database.Cursor;

import com.zalrebex.zangi.AppComponents;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.util.AppLogger;
import com.zalrebex.zangi.core.util.PhoneUtils;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.ListIterator;

public class GroupChat implements Serializable {

    private static final String logTag = GroupChat.class.getCanonicalName();
    long groupId; // g_group_id
    /**
     * Defaults to an empty string; toJson also maps a null title to 'Group'.
     */
    String title = "";  /* g_name, */
    String roomUid; // g_uid
    String membersJson; // g_members
    GroupMember owner;
    int type; // g_type
    String avatar; // g_avatar
    String description = ""; // g_status
    @JsonIgnore
    private List<GroupMember> members = new ArrayList<>();
    /**
     * Stored in the database as an int through getStateBits and setStateBits. addState and
     * removeState lock on this object, but getStates hands out the live set and setStateBits
     * replaces it without locking.
     */
    EnumSet<GroupState> states = EnumSet.noneOf(GroupState.class);
    long avatarSize;
    private int pendingState;

    public GroupChat() {
    }

    /**
     * Reads the g_ columns of the current row. members stays empty, membersJson keeps the raw
     * g_members text, and avatarSize is not read.
     */
    public GroupChat(Cursor c) {
        int groupIdColIdx = c.getColumnIndex("g_group_id");
        int nameColIdx = c.getColumnIndex("g_name");
        int uidColIdx = c.getColumnIndex("g_uid");
        int stateColIdx = c.getColumnIndex("g_state");
        int statusColIdx = c.getColumnIndex("g_status");
        int membersColIdx = c.getColumnIndex("g_members");
        int avatarColIdx = c.getColumnIndex("g_avatar");
        int typeColIdx = c.getColumnIndex("g_type");

        setGroupId(c.getLong(groupIdColIdx));
        setTitle(c.getString(nameColIdx));
        setRoomUid(c.getString(uidColIdx));
        setStateBits(c.getInt(stateColIdx));
        setDescription(c.getString(statusColIdx));
        setMembersJson(c.getString(membersColIdx));
        setAvatar(c.getString(avatarColIdx));
        setType(c.getInt(typeColIdx));
    }

    /**
     * A null argument leaves a default object. Plain members are added before owners, and a bare
     * number gets the domain suffix through the GroupMember constructor; empty strings are
     * skipped. members.add is used rather than addMember, so a number listed as both member and
     * owner appears twice. The JSON type goes into pendingState, not type, and groupId stays 0.
     */
    public GroupChat(ZangiGroupChatJson zangiGroupJson) {
        if (zangiGroupJson != null) {
            pendingState = zangiGroupJson.getType();
            roomUid = zangiGroupJson.getRoomUid();
            title = zangiGroupJson.getTitle();
            description = zangiGroupJson.getDescription();
            avatarSize = zangiGroupJson.getAvatarSize();
            for (String m : zangiGroupJson.getMembers()) {
                if (m.length() > 0)
                    this.members.add(new GroupMember(m, GroupMember.MemberRole.GROUP_USER));
            }
            for (String m : zangiGroupJson.getOwners()) {
                if (m.length() > 0)
                    this.members.add(new GroupMember(m, GroupMember.MemberRole.GROUP_OWNER));
            }
        }
    }

    /**
     * Sets the bit at ordinal() for each constant. For example, {SYNCED, MEMBER_ADDED} has
     * ordinals 0 and 3 and gives 1 | 8 = 9. Because positions are ordinals, reordering the
     * GroupState constants changes what stored values mean.
     */
    public static <E extends Enum<E>> int toBitmask(EnumSet<E> set) {
        int result = 0;
        for (E e : set)
            result = result | (1 << e.ordinal());
        return result;
    }

    /**
     * Reverses toBitmask by peeling off the lowest set bit on each pass. For 9, bit 0 adds SYNCED
     * and leaves 8, then bit 3 adds MEMBER_ADDED and leaves 0. A set bit at 7 or above for
     * GroupState has no constant and throws ArrayIndexOutOfBoundsException.
     */
    private static <E extends Enum<E>> EnumSet<E> fromBitmask(int n, Class<E> enumClass) {
        try {
            // values() is called reflectively because the enum type is known only through
            // enumClass.
            E[] values = (E[]) enumClass.getMethod("values").invoke(null);
            EnumSet<E> result = EnumSet.noneOf(enumClass);
            while (n != 0) {
                int lowestBit = Integer.lowestOneBit(n);
                int bitPosition = Integer.numberOfTrailingZeros(n);
                n ^= lowestBit;
                result.add(values[bitPosition]);
            }
            return result;
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw (RuntimeException) e.getCause();
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        }
    }

    public long getAvatarSize() {
        return avatarSize;
    }

    public void setAvatarSize(long avatarSize) {
        this.avatarSize = avatarSize;
    }

    public Long getGroupId() {
        return groupId;
    }

    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getRoomUid() {
        return roomUid;
    }

    public void setRoomUid(String roomUid) {
        this.roomUid = roomUid;
    }

    public int getStateBits() {
        return toBitmask(states);
    }

    public void setStateBits(int stateBits) {
        this.states = fromBitmask(stateBits, GroupState.class);
    }

    public EnumSet<GroupState> getStates() {
        return states;
    }

    public synchronized void addState(GroupState state) {
        states.add(state);
    }

    public synchronized void removeState(GroupState state) {
        states.remove(state);
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getMembersJson() {
        return membersJson;
    }

    public void setMembersJson(String membersJson) {
        this.membersJson = membersJson;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public List<GroupMember> getMembers() {
        return members;
    }

    /**
     * Returns a new list, so changes to it do not touch members. Roles are compared as ordinals.
     */
    public List<GroupMember> getActiveMembers() {
        List<GroupMember> activeMembers = new ArrayList<>();
        for (final GroupMember member : members) {
            if (member.getRole() != GroupMember.MemberRole.KICKED_USER.ordinal())
                activeMembers.add(member);
        }
        return activeMembers;
    }

    public void setMembers(List<GroupMember> members) {
        this.members = members;
    }

    public GroupMember getOwner() {
        return owner;
    }

    public void setOwner(GroupMember owner) {
        this.owner = owner;
    }

    /**
     * toBitmask and fromBitmask use ordinal(), not bit; for every constant as declared the two are
     * equal.
     */
    public enum GroupState {
        SYNCED(0), INFO_NEEDED(1), GROUP_CREATED(2), MEMBER_ADDED(3), MEMBER_REMOVED(4),
        NAME_CHANGED(5), AVATAR_CHANGED(6);

        private static GroupState[] cachedValues = values();
        private final int bit;

        GroupState(int bit) {
            this.bit = bit;
        }
    }

    /**
     * Appends to members without clearing it, so a second call adds the members again. If the
     * configured display name is present, roomUid becomes 'gid', the current millis, '-' and that
     * name (for example 'gid1000-u1'), and the owner is added first. Otherwise the method logs,
     * roomUid keeps its earlier value, and every member's chatUid copies that value. Each contact
     * uses its E.164 number, or else its number passed through PhoneUtils.toDigitsWithoutPlus with
     * the configured zip code; contacts that yield null are skipped.
     */
    public void initFromContacts(List<ZangiNumber> contacts, String name, String desc) {
        pendingState = 0;
        String displayName = AppComponents.getInstance().getConfigService().getString("IDENTITY_DISPLAY_NAME.com.beint.zangi.core.c.b", null);
        String zipCode = AppComponents.getInstance().getConfigService().getString("IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b", null);
        if (displayName != null) {
            roomUid = "gid" + System.currentTimeMillis() + "-" + displayName;
            GroupMember groupMember = new GroupMember(displayName, GroupMember.MemberRole.GROUP_OWNER);
            groupMember.setChatUid(roomUid);
            members.add(groupMember);
        } else {
            AppLogger.error(logTag, "!!!!!!!!!!!! IDENTITTY DISPLAY NAME IS NULL");
        }

        setTitle(name);
        setDescription(desc);

        for (ZangiNumber contact : contacts) {
            if (contact.getE164Number() != null) {
                GroupMember groupMember = new GroupMember(contact.getE164Number(), GroupMember.MemberRole.GROUP_USER);
                groupMember.setChatUid(roomUid);
                addMember(groupMember);
            } else {
                String number = PhoneUtils.toDigitsWithoutPlus(contact.getNumber(), zipCode);
                if (number != null) {
                    GroupMember groupMember = new GroupMember(number, GroupMember.MemberRole.GROUP_USER);
                    groupMember.setChatUid(roomUid);
                    addMember(groupMember);
                }
            }
        }
    }

    /**
     * Membership follows GroupMember.equals, so '15550100' and the same number with the domain
     * suffix count as one member. The check scans the list linearly.
     */
    public void addMember(GroupMember member) {
        if (!members.contains(member)) {
            members.add(member);
        }
    }

    public boolean containsMember(GroupMember member) {
        return member != null && members.contains(member);
    }

    /**
     * Builds a probe member; the role passed does not matter because equals ignores roles.
     */
    public boolean containsMemberJid(final String memberJid) {
        return memberJid != null && containsMember(new GroupMember(memberJid, GroupMember.MemberRole.GROUP_USER));
    }

    /**
     * A null title becomes 'Group' and a null description becomes an empty string. Members go into
     * the members or owners list by role, with the domain stripped. KICKED_USER members are left
     * out, and groupId, avatar and states are not carried.
     */
    public static ZangiGroupChatJson toJson(GroupChat group) {
        ZangiGroupChatJson res = new ZangiGroupChatJson();

        res.setTitle(group.getTitle() == null ? "Group" : group.getTitle());
        res.setDescription(group.getDescription() == null ? "" : group.getDescription());
        res.setType(group.getType());
        res.setRoomUid(group.getRoomUid());
        res.setAvatarSize(group.getAvatarSize());

        for (GroupMember member : group.getMembers()) {
            if (member.getRole() == GroupMember.MemberRole.GROUP_USER.ordinal()) {
                res.getMembers().add(PhoneUtils.removeDomain(member.getChatJid()));
            } else if (member.getRole() == GroupMember.MemberRole.GROUP_OWNER.ordinal()) {
                res.getOwners().add(PhoneUtils.removeDomain(member.getChatJid()));
            }
        }

        return res;
    }

    /**
     * Removes every equal entry, not just the first. Going through the iterator lets the list
     * shrink during the loop without ConcurrentModificationException.
     */
    public void removeMember(GroupMember member) {
        final ListIterator<GroupMember> iterator = members.listIterator();
        while (iterator.hasNext()) {
            if (iterator.next().equals(member)) {
                iterator.remove();
            }
        }
    }
}
