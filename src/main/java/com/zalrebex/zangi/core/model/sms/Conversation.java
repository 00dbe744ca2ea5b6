/*
 * Models one chat thread. It is either loaded from a database row through the Cursor constructor
 * or built in memory and filled by setPhoneNumber or setContactAndNumber. The row constructor
 * reads the c_ columns, and when the group id is positive it also builds a GroupChat from the same
 * row, so that query must carry the group columns too. The two number setters keep number, the
 * display strings and conversationJid in step, while getNumber falls back to deriving the number
 * from conversationJid. Sorting goes through compareTo, which compares last message ids.
 */
package com.zalrebex.zangi.core.model.sms;

import android.database.Cursor;

import com.zalrebex.zangi.core.model.settings.ConversationSettings;
import com.zalrebex.zangi.core.enums.MediaType;
import com.zalrebex.zangi.core.util.MediaEntry;
import com.zalrebex.zangi.core.util.NumberUtils;
import com.zalrebex.zangi.core.util.PhoneUtils;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class Conversation implements MediaEntry,
        Serializable, Comparable {

    boolean starred;
    boolean pinned;
    long conversationId; // c_conversation_id
    String incompleteText; // c_incomplete_text
    String background; // c_background
    Long lastMessageId; // c_last_message_id
    long lastUpdateDate; // c_last_update_date
    Long groupId; // c_group_id
    String conversationJid; // c_conversation_jid
    GroupChat group;
    ZangiMessage lastMessage;
    private ZangiContact contact;
    private String displayName;
    private String displayNumber;
    private long contactExtId;
    private boolean hidden = false;
    /**
     * Keyed by a contact's display number plus the chat domain suffix, and filled only by
     * addContact.
     */
    private Map<String, ZangiContact> contactsByJid = new HashMap<String, ZangiContact>();
    private String number;
    private boolean numberSet;
    private int messageCount = 0;
    /**
     * Set to the time this object is built; the cursor row does not supply it.
     */
    private Date createdDate = new Date();
    private ConversationSettings extraInfo;
    private boolean autoTranslateOn;
    private boolean temporary;
    private boolean stored = true;
    private boolean opened;

    public Conversation() {
        autoTranslateOn = false;
    }

    /**
     * Columns are looked up by name. Only the auto-translate column is checked for presence, so
     * the query may leave it out, while every other c_ column has to be in the cursor's
     * projection.
     */
    public Conversation(Cursor c) {
        int conversationIdColIdx = c.getColumnIndex("c_conversation_id");
        int IncompleteTextColIdx = c.getColumnIndex("c_incomplete_text");
        int AutoTranslateOnColIdx = c.getColumnIndex("c_auto_translate_on");
        int backgroundColIdx = c.getColumnIndex("c_background");
        int lastMessageColIdx = c.getColumnIndex("c_last_message_id");
        int lastUpdateColIdx = c.getColumnIndex("c_last_update_date");
        int groupIdColIdx = c.getColumnIndex("c_group_id");
        int conversationJidColIdx = c.getColumnIndex("c_conversation_jid");

        setConversationId(c.getLong(conversationIdColIdx));
        setIncompleteText(c.getString(IncompleteTextColIdx));
        setBackground(c.getString(backgroundColIdx));
        setLastMessageId(c.getLong(lastMessageColIdx));
        setLastUpdateDate(c.getLong(lastUpdateColIdx));
        setGroupId(c.getLong(groupIdColIdx));
        setConversationJid(c.getString(conversationJidColIdx));
        // The column holds an int, and only the value 1 turns translation on; a missing column
        // leaves it off.
        setAutoTranslateOn(AutoTranslateOnColIdx > -1 && c.getInt(AutoTranslateOnColIdx) == 1);
        // getGroupId() cannot be null here because the setter above stored a primitive long. A
        // positive id makes the GroupChat constructor read g_ columns from this same cursor row.
        if (getGroupId() > 0) {
            setGroup(new GroupChat(c));
        }
    }

    @Override
    @JsonIgnore
    public MediaType getType() {
        return MediaType.CHAT_CONTACTS;
    }

    public long getConversationId() {
        return conversationId;
    }

    public void setConversationId(long conversationId) {
        this.conversationId = conversationId;
    }

    public String getIncompleteText() {
        return incompleteText;
    }

    public void setIncompleteText(String incompleteText) {
        this.incompleteText = incompleteText;
    }

    public String getBackground() {
        return background;
    }

    public void setBackground(String background) {
        this.background = background;
    }

    public Long getLastMessageId() {
        return lastMessageId;
    }

    public void setLastMessageId(Long lastMessageId) {
        this.lastMessageId = lastMessageId;
    }

    public long getLastUpdateDate() {
        return lastUpdateDate;
    }

    public void setLastUpdateDate(long lastUpdateDate) {
        this.lastUpdateDate = lastUpdateDate;
    }

    public Long getGroupId() {
        return groupId;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public String getConversationJid() {
        return conversationJid;
    }

    public void setConversationJid(String conversationJid) {
        this.conversationJid = conversationJid;
    }

    public GroupChat getGroup() {
        return group;
    }

    public void setGroup(GroupChat group) {
        this.group = group;
    }

    /**
     * Boxed overload that accepts null; calls that pass a primitive long resolve to the other
     * setGroupId.
     */
    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }

    public ZangiMessage getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(ZangiMessage lastMessage) {
        this.lastMessage = lastMessage;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    /**
     * Checks whether a group object is attached and ignores groupId, so a conversation with an id
     * but no attached GroupChat reports false.
     */
    public boolean isGroup() {
        return group != null;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    /**
     * Casts the argument to Conversation, so comparing with any other type throws
     * ClassCastException. Order is ascending by last message id.
     */
    @Override
    public int compareTo(Object o) {
        return compareByLastMessageId((Conversation) o);
    }

    /**
     * Both conversations need a non-null lastMessageId, because Long.compareTo is called on one id
     * and unboxes the other. For ids 5 and 9 the result is negative, so 5 sorts first.
     */
    public int compareByLastMessageId(Conversation conversation) {
        return this.getLastMessageId().compareTo(conversation.getLastMessageId());
    }

    public String getDisplayNumber() {
        return displayNumber;
    }

    public void setDisplayNumber(String displayNumber) {
        this.displayNumber = displayNumber;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        if (displayName != null && displayName.length() == 0) {
        }
        return displayName;
    }

    /**
     * When number is null or empty it is filled from conversationJid through
     * PhoneUtils.removeDomain and then cached. Once number is non-empty, later changes to
     * conversationJid no longer show here.
     */
    public String getNumber() {
        if (number == null || number.length() == 0) {
            number = PhoneUtils.removeDomain(conversationJid);
        }
        return number;
    }

    public boolean isNumberSet() {
        return numberSet;
    }

    public void setNumberSet(boolean numberSet) {
        this.numberSet = numberSet;
    }

    public void setContact(ZangiContact contact) {
        this.contact = contact;
    }

    /**
     * Both arguments must be non-null. replace removes every '+' in the number, not only the
     * leading one. Unlike setPhoneNumber, the display number always gets a '+' and the display
     * name comes from the contact. For example, '+15550100' gives number '15550100', displayNumber
     * '+15550100' and conversationJid '15550100' plus the domain suffix.
     */
    public void setContactAndNumber(ZangiContact contact, String number) {
        if (number.startsWith("+"))
            number = number.replace("+", "");

        this.number = number;
        this.contact = contact;
        this.contactExtId = contact.getExtId();

        this.displayName = contact.getName();
        this.displayNumber = "+" + number;
        this.conversationJid = number + "@msg.chat.example";
        this.numberSet = true;
    }

    /**
     * The number must be non-null and is normalised as in setContactAndNumber, but no contact or
     * contactExtId is set. For '+15550100' both display fields become '+15550100', while text such
     * as 'support' stays 'support' in both.
     */
    public void setPhoneNumber(String number) {
        if (number.startsWith("+"))
            number = number.replace("+", "");

        this.number = number;
        // numeric values are shown with a leading "+", anything else as is
        if (NumberUtils.toLong(number, -1L) != -1L) {
            this.displayName = "+" + number;
            this.displayNumber = "+" + number;
        } else {
            this.displayName = number;
            this.displayNumber = number;
        }
        this.conversationJid = number + "@msg.chat.example";
        this.numberSet = true;
    }

    public ZangiContact getContact() {
        return contact;
    }

    /**
     * The primitive field is boxed, so this never returns null. setContactExtId unboxes its
     * argument, so passing null throws NullPointerException.
     */
    public Long getContactExtId() {
        return contactExtId;
    }

    public void setContactExtId(Long contactExtId) {
        this.contactExtId = contactExtId;
    }

    public boolean isStarred() {
        return starred;
    }

    public void setStarred(boolean starred) {
        this.starred = starred;
    }

    public void setMessageCount(int messageCount) {
        this.messageCount = messageCount;
    }

    public int getMessageCount() {
        return this.messageCount;
    }

    /**
     * A later contact with the same display number replaces the earlier one, because HashMap.put
     * overwrites the key.
     */
    public void addContact(ZangiContact contact) {
        contactsByJid.put(contact.getDisplayNumber() + "@msg.chat.example", contact);
    }

    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }

    public ConversationSettings getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(ConversationSettings extraInfo) {
        this.extraInfo = extraInfo;
    }

    /** A new chat whose recipient is not chosen yet. */
    public boolean isNewChat() {
        return temporary;
    }

    public void setTemporary(boolean temporary) {
        this.temporary = temporary;
    }

    public void setStored(boolean stored) {
        this.stored = stored;
    }

    /** Open on the screen. */
    public void setOpened(boolean opened) {
        this.opened = opened;
    }

    public boolean isAutoTranslateOn() {
        return autoTranslateOn;
    }

    public void setAutoTranslateOn(boolean autoTranslateOn) {
        this.autoTranslateOn = autoTranslateOn;
    }
}
