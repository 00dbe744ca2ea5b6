/*
 * Holds the settings of one sticker group as plain mutable fields on top of SettingsBase. Each
 * field has its own getter and setter, and no logic links the fields, so any combination of flags
 * and numbers can be set.
 */
package com.zalrebex.zangi.core.model.settings;

import java.util.Collections;
import java.util.List;

/**
 * A sticker group. A new instance starts unblocked and visible, with the other flags false,
 * numbers zero and chatJid null.
 */
public class StickerBucket extends SettingsBase {
    private boolean blocked = false;
    private boolean archived;
    private int sortOrder;
    /**
     * Stays null until setChatJid is called, because no other member derives it.
     */
    private String chatJid;
    private boolean muted;
    private boolean notificationsEnabled;
    private int rank;
    private boolean visible = true;
    /**
     * Both lists start as Collections.emptyList(), which is immutable, so adding to what getItems
     * or getEntries returns throws UnsupportedOperationException until a setter installs a mutable
     * list. The setters keep the caller's list reference as given, so later changes to that list
     * show through here, and they accept null.
     */
    private List<SettingsItem> items = Collections.emptyList();
    private List<SettingsEntry> entries = Collections.emptyList();

    public StickerBucket() {
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public String getChatJid() {
        return chatJid;
    }

    public void setChatJid(String chatJid) {
        this.chatJid = chatJid;
    }

    public boolean isMuted() {
        return muted;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public boolean isArchived() {
        return archived;
    }

    public void setArchived(boolean archived) {
        this.archived = archived;
    }

    public boolean isNotificationsEnabled() {
        return notificationsEnabled;
    }

    public void setNotificationsEnabled(boolean notificationsEnabled) {
        this.notificationsEnabled = notificationsEnabled;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public List<SettingsItem> getItems() {
        return items;
    }

    public void setItems(List<SettingsItem> items) {
        this.items = items;
    }

    public List<SettingsEntry> getEntries() {
        return entries;
    }

    public void setEntries(List<SettingsEntry> entries) {
        this.entries = entries;
    }


    public boolean isBlocked() {
        return blocked;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
