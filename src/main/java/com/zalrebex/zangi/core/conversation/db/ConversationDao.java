/*
 * Reads and writes rows of t_conversation and turns them into Conversation objects, joining the
 * group, last-message and mute rows where a query needs them. getConversation and
 * getConversationUsing act as get-or-create: when no row matches the jid, they insert a blank
 * conversation and return it. The list and lookup methods walk a cursor and build a Conversation,
 * a ZangiMessage and sometimes a ConversationSettings from the same row. They then fill in the
 * display name and number through applyGroupDetails or applyContactDetails. Connections come from
 * DatabaseProvider's shared handles, except in the *Using methods, which work on a handle the
 * caller passes in. Exceptions are caught and logged, so callers see null, an empty list or false
 * instead.
 */
package com.zalrebex.zangi.core.conversation.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.settings.ConversationSettings;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.util.AppLogger;
import com.zalrebex.zangi.core.util.NumberUtils;
import com.zalrebex.zangi.core.util.PhoneUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ConversationDao {
    private static final String TAG = ConversationDao.class.getSimpleName();

    /**
     * Each instance creates its own GroupDao, MuteDao and ContactDao from this context in the
     * constructor.
     */
    private Context context;
    private GroupDao groupDao;
    private MuteDao muteDao;
    private ContactDao contactDao;

    /**
     * Projection used only by getConversationUsing. That query reads t_conversation alone, so its
     * cursor has no group, message or mute columns.
     */
    public final String[] COLUMNS = new String[]{"c_conversation_id", "c_incomplete_text", "c_auto_translate_on",
                    "c_background", "c_last_message_id", "c_last_update_date", "c_group_id", "c_conversation_jid"};


    public ConversationDao(Context context) {
        super();
        this.context = context;
        this.groupDao = new GroupDao(context);
        this.muteDao =  new MuteDao(context);
        this.contactDao = new ContactDao(context);
    }

    /**
     * Returns null only when there is no readable database or when an exception is caught.
     * Otherwise it returns either the stored row or a newly inserted blank one. isGroup matters
     * only for the insert path.
     */
    public Conversation getConversation(String conversationJid, boolean isGroup) {
        SQLiteDatabase db = null;
        Cursor res = null;
        Conversation conversation = null;
        try {
            db = DatabaseProvider.getReadableDatabase(context);
            if (db == null) {
                return conversation;
            }

            // String.valueOf turns a null jid into the text "null", so a null argument searches
            // for that literal jid and, when nothing matches, inserts a row under it.
            res = db.rawQuery("SELECT * FROM t_conversation LEFT OUTER JOIN t_group ON c_group_id = g_group_id"
                    + " LEFT OUTER JOIN message ON c_last_message_id = message_id"
                    + " WHERE c_conversation_jid = ? ORDER BY c_last_update_date"
                    + " DESC ", new String[]{String.valueOf(conversationJid)});

            if (res == null) {
                return conversation;
            }
            // Because of the DESC order, if several rows share this jid, the most recently updated
            // one is used. Its group is loaded in a second query by id.
            if (res.moveToFirst()) {
                conversation = new Conversation(res);
                if (conversation.getGroupId() != null) {
                    conversation.setGroup(groupDao.getGroupById(conversation.getGroupId()));
                }

            } else {
                // The insert writes through the shared writable handle and sets the new
                // conversation id on this object. If the insert fails, the object is still
                // returned.
                conversation = new Conversation();
                conversation.setConversationJid(conversationJid);
                conversation.setBackground("");
                insertConversation(conversation, isGroup);
            }

        } catch (Exception e) {
            AppLogger.error(TAG, e.getMessage());
        } finally {
            if (res != null) {
                res.close();
            }
        }
        return conversation;
    }

    /**
     * Same get-or-create as getConversation, but on the caller's handle and without ORDER BY. With
     * duplicate jids, whichever row SQLite returns first is used.
     */
    public Conversation getConversationUsing(String conversationJid, boolean isGroup, SQLiteDatabase db) {
        Cursor res = null;
        Conversation conversation = null;
        try {
            if (db == null) {
                return conversation;
            }

            String where = "(c_conversation_jid = ?)";
            res = db.query("t_conversation", COLUMNS, where, new String[]{String.valueOf(conversationJid)}, null, null, null);
            // A null cursor gives null, while an empty cursor creates a row. Those are the two
            // different outcomes of this lookup.
            if (res != null) {
                if (res.moveToFirst()) {
                    conversation = new Conversation(res);
                    if (conversation.getGroupId() != null) {
                        conversation.setGroup(groupDao.getGroupById(conversation.getGroupId()));
                    }
                } else {
                    conversation = new Conversation();
                    conversation.setConversationJid(conversationJid);
                    conversation.setBackground("");
                    // The insert goes through the same handle the caller passed in, not through
                    // DatabaseProvider.
                    insertConversationUsing(conversation, isGroup, db);
                }
            } else {
                conversation = null;
            }

        } catch (Exception e) {
            AppLogger.error(TAG, e.getMessage());
        } finally {
            if (res != null) {
                res.close();
            }
        }
        return conversation;
    }

    /**
     * synchronized locks only this DAO instance, so inserts from other ConversationDao instances
     * are not serialized against it. A null conversation is ignored.
     */
    public synchronized void insertConversation(Conversation conversation, boolean isGroup) {
        try {
            if (conversation == null) {
                return;
            }
            SQLiteDatabase db = DatabaseProvider.getWritableDatabase(context);
            // For groups, the group is looked up by the conversation jid and its id is copied into
            // c_group_id. If getGroup() is still null after the lookup, the chained call throws,
            // the catch logs it and no row is inserted.
            if (isGroup){
                conversation.setGroup(groupDao.getGroupByJid(conversation.getConversationJid()));
                conversation.setGroupId(conversation.getGroup().getGroupId());
            }
            // SQLiteDatabase.insert returns -1 on failure, and that -1 is then stored as the
            // conversation id.
            long conversation_insert_id = db.insert("t_conversation", null, toContentValues(conversation));
            conversation.setConversationId(conversation_insert_id);
            AppLogger.info("DB_INSERT_ID", "CONVERSATION_INSERT_ID" + conversation_insert_id);
        } catch (Exception e) {
            AppLogger.error(TAG, e.getMessage());
        }
    }

    /**
     * Mirrors insertConversation on a caller-supplied handle. A null db throws inside the try and
     * is only logged.
     */
    public synchronized void insertConversationUsing(Conversation conversation, boolean isGroup, SQLiteDatabase db) {
        try {
            if (conversation == null) {
                return;
            }
            if (isGroup){
                conversation.setGroup(groupDao.getGroupByJid(conversation.getConversationJid()));
                conversation.setGroupId(conversation.getGroup().getGroupId());
            }
            long conversation_insert_id = db.insert("t_conversation", null, toContentValues(conversation));
            conversation.setConversationId(conversation_insert_id);
            AppLogger.info("DB_INSERT_ID", "CONVERSATION_INSERT_ID" + conversation_insert_id);
        } catch (Exception e) {
            AppLogger.error(TAG, e.getMessage());
        }
    }

    /**
     * Leaves out c_conversation_id, so inserts get their id back from db.insert rather than from
     * this object.
     */
    private ContentValues toContentValues(Conversation conversation) {
        ContentValues cv = new ContentValues();
        cv.put("c_incomplete_text", conversation.getIncompleteText());
        // The boolean is stored as 1 or 0, which is what isAutoTranslateOn compares against and
        // what setAutoTranslate writes.
        cv.put("c_auto_translate_on", conversation.isAutoTranslateOn());
        cv.put("c_background", conversation.getBackground());
        cv.put("c_last_message_id", conversation.getLastMessageId());
        cv.put("c_last_update_date", conversation.getLastUpdateDate());
        cv.put("c_group_id", conversation.getGroupId());
        cv.put("c_conversation_jid", conversation.getConversationJid());
        return cv;
    }

    /**
     * Returns false for a null conversation or when the update throws (also for a missing
     * database). An update that matches no row still returns true. All columns are overwritten from
     * the object, matched by conversation id.
     */
    public boolean updateConversation(Conversation conversation) {
        try {
            if (conversation == null) {
                 return false;
            }
            SQLiteDatabase db = DatabaseProvider.getWritableDatabase(context);

            ContentValues cv = new ContentValues();
            cv.put("c_incomplete_text", conversation.getIncompleteText());
            cv.put("c_auto_translate_on", conversation.isAutoTranslateOn());
            cv.put("c_background", conversation.getBackground());
            cv.put("c_last_message_id", conversation.getLastMessageId());
            cv.put("c_last_update_date", conversation.getLastUpdateDate());
            cv.put("c_group_id", conversation.getGroupId());
            cv.put("c_conversation_jid", conversation.getConversationJid());

            // Every column, c_conversation_jid included, is rewritten from the object. An update
            // therefore can also change which jid the row belongs to.
            db.update("t_conversation", cv, "c_conversation_id='"
                                    + conversation.getConversationId() + "'", null);
        } catch (Exception e) {
            AppLogger.error(TAG, e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Same column set as updateConversation, but it reports nothing. A null conversation or null
     * db throws inside the try and is only logged.
     */
    public void updateConversationUsing(Conversation conversation, SQLiteDatabase db) {
        try {
            ContentValues cv = new ContentValues();
            cv.put("c_incomplete_text", conversation.getIncompleteText());
            cv.put("c_auto_translate_on", conversation.isAutoTranslateOn());
            cv.put("c_background", conversation.getBackground());
            cv.put("c_last_message_id", conversation.getLastMessageId());
            cv.put("c_last_update_date", conversation.getLastUpdateDate());
            cv.put("c_group_id", conversation.getGroupId());
            cv.put("c_conversation_jid", conversation.getConversationJid());

            db.update("t_conversation", cv, "c_conversation_id='" + conversation.getConversationId() + "'", null);
        } catch (Exception e) {
            AppLogger.error(TAG, e.getMessage());
        }
    }

    /**
     * Deletes every conversation row. Groups, messages and mute items in their own tables are left
     * as they are.
     */
    public void clearConversations() {
        try {
            SQLiteDatabase db = DatabaseProvider.getWritableDatabase(context);
            if (db == null) {
                return;
            }

            db.delete("t_conversation", null, null);
        } catch (Exception e) {
            AppLogger.error(TAG, e.getMessage());
        }
    }

    /**
     * Returns every conversation, newest update first. It returns an empty list when there is no
     * database, or the rows collected so far when an exception stops the loop.
     */
    public List<Conversation> getAllConversations() {
        List<Conversation> items = new ArrayList<Conversation>();

        Cursor res = null;
        try {
            SQLiteDatabase db = DatabaseProvider.getReadableDatabase(context);
            if (db == null) {
                return items;
            }

            // Fetched once per call and passed to each row's detail helper.
            String zipCode = PhoneUtils.getZipCode();

            // The mute join matches when the conversation jid starts with mute_item_strid. A
            // conversation matching several mute items yields one row for each, so it can appear
            // more than once in the list.
            res = db.rawQuery("SELECT * FROM t_conversation LEFT OUTER JOIN t_group ON c_group_id = g_group_id" +
                                    " LEFT OUTER JOIN message ON c_last_message_id = message_id" +
                                    " LEFT OUTER JOIN mute_items ON c_conversation_jid like mute_item_strid || '%'  ORDER BY c_last_update_date DESC ",
                    null);

            if (res != null && res.moveToFirst()) {
                do {
                    Conversation con = new Conversation(res);
                    ZangiMessage message = new ZangiMessage(res);
                    ConversationSettings conversationSettings = new ConversationSettings(res);
                    con.setExtraInfo(conversationSettings);
                    con.setLastMessage(message);
                    // Each group row costs one extra owner query through contactDao. Non-group
                    // rows take the contact path.
                    if (con.getGroup() != null) {
                        con.getGroup().setOwner(contactDao.getGroupCreator(con.getGroupId()));
                        applyGroupDetails(con, zipCode, message);
                    } else {
                        applyContactDetails(con, zipCode, message);
                    }
                    // One more query per row, keyed by the conversation jid.
                    con.setContact(muteDao.getContact(con.getConversationJid()));
                    items.add(con);
                } while (res.moveToNext());
            }
        } catch (Exception e) {
            AppLogger.error(TAG, e.getMessage());
        } finally {
            if (res != null) {
                res.close();
            }
        }
        return items;
    }

    /**
     * Runs the same query as getAllConversations but keeps only conversations that have a group.
     * Rows without one are skipped, and no mute contact is attached.
     */
    public List<Conversation> getVisibleConversations() {
        List<Conversation> items = new ArrayList<Conversation>();
        Cursor res = null;
        try {
            SQLiteDatabase db = DatabaseProvider.getReadableDatabase(context);
            if (db == null) {
                return items;
            }

            String zipCode = PhoneUtils.getZipCode();

            res = db.rawQuery("SELECT * FROM t_conversation LEFT OUTER JOIN t_group ON c_group_id = g_group_id"
                                    + " LEFT OUTER JOIN message ON c_last_message_id = message_id"
                                    + " LEFT OUTER JOIN mute_items ON c_conversation_jid like mute_item_strid || '%'  ORDER BY c_last_update_date DESC ", null);

            if (res != null && res.moveToFirst()) {
                do {
                    Conversation con = new Conversation(res);
                    ZangiMessage message = new ZangiMessage(res);
                    ConversationSettings conversationSettings = new ConversationSettings(res);
                    con.setExtraInfo(conversationSettings);
                    con.setLastMessage(message);
                    if (con.getGroup() != null) {
                        con.getGroup().setOwner(contactDao.getGroupCreator(con.getGroupId()));
                        applyGroupDetails(con, zipCode, message);
                        items.add(con);
                    }
                } while (res.moveToNext());
            }

        } catch (Exception e) {
            AppLogger.error(TAG, e.getMessage());
        } finally {
            if (res != null) {
                res.close();
            }
        }
        return items;
    }

    /**
     * Fills in the display fields for a one-to-one conversation. It strips the domain from the jid
     * and prefixes "+" when the rest parses as a number, so a local part 37455123456 becomes
     * "+37455123456".
     */
    private void applyContactDetails(Conversation con, String zipCode, ZangiMessage message) {
        String contactName = PhoneUtils.removeHawkDomain(con.getConversationJid());
        long number = NumberUtils.toLong(contactName, -1);
        if (number != -1) {
            contactName = "+" + contactName;
        } else {
            // A case-insensitive "bipme" is renamed to "BiPme" and the conversation is marked
            // hidden.
            if (contactName.equalsIgnoreCase("bipme")) {
                contactName = "BiPme";
                con.setHidden(true);
            }
        }

        // No contact lookup is done here, so the name and number fall back to contactName
        ZangiContact c = null;
        String displayName = null;
        if (c != null) {
            displayName = c.getName();
        }
        if (displayName == null) {
            displayName = contactName;
        }
        String phoneNumber = null;
        if (c != null) {
            phoneNumber = c.getRealNumber(contactName, zipCode);
        }
        if (phoneNumber == null) {
            phoneNumber = contactName;
        }
        if (NumberUtils.toLong(contactName, -1) != -1) {
            displayName = contactName;
        }
        Long contactExtId = null;
        if (c != null) {
            contactExtId = c.getExtId();
        }
        con.setDisplayName(displayName);
        con.setDisplayNumber(phoneNumber);
        // If getTime() returns null, the unboxing throws here. The calling method's catch then
        // ends its loop and returns what it has collected so far.
        con.setCreatedDate(new Date(message.getTime().longValue()));
        con.setNumberSet(true);
    }

    /**
     * Callers reach this only after checking that getGroup() is non-null. The display name is the
     * group title, and the display number is the stripped jid, with "+" if numeric.
     */
    private void applyGroupDetails(Conversation con, String zipCode, ZangiMessage message) {
        String contactName = PhoneUtils.removeHawkDomain(con.getConversationJid());
        long number = NumberUtils.toLong(contactName, -1);
        if (number != -1) {
            contactName = "+" + contactName;
        } else {
            if (contactName.equalsIgnoreCase("bipme")) {
                contactName = "BiPme";
                con.setHidden(true);
            }
        }
        String displayName = con.getGroup().getTitle();
        // No contact lookup is done here, so the number falls back to contactName
        ZangiContact c = null;
        String phoneNumber = null;
        if (c != null) {
            phoneNumber = c.getRealNumber(contactName, zipCode);
        }
        if (phoneNumber == null) {
            phoneNumber = contactName;
        }
        if (NumberUtils.toLong(contactName, -1) == -1) {
            displayName = con.getGroup().getTitle();
        }
        // Group conversations always get -1 as their contact ext id.
        con.setContactExtId(Long.valueOf(-1L));
        con.setDisplayName(displayName);
        con.setDisplayNumber(phoneNumber);
        con.setCreatedDate(new Date(message.getTime().longValue()));
        con.setNumberSet(true);
    }

    /**
     * The INNER JOINs keep only conversations that have both a group row and an existing
     * last-message row. Unlike the other list methods, no settings or mute contact are attached.
     */
    public List<Conversation> getConversationsWithMessages() {
        List<Conversation> items = new ArrayList<Conversation>();

        Cursor res = null;
        try {
            SQLiteDatabase db = DatabaseProvider.getReadableDatabase(context);
            if (db == null) {
                return items;
            }

            String zipCode = PhoneUtils.getZipCode();
            res = db.rawQuery("SELECT * FROM t_conversation INNER JOIN t_group ON c_group_id = g_group_id"
                                    + " INNER JOIN message ON c_last_message_id = message_id"
                                    + " ORDER BY c_last_update_date DESC", null);
            if (res != null && res.moveToFirst()) {
                do {
                    Conversation con = new Conversation(res);
                    ZangiMessage message = new ZangiMessage(res);
                    con.setLastMessage(message);
                    if (con.getGroup() != null) {
                        con.getGroup().setOwner(contactDao.getGroupCreator(con.getGroupId()));
                        applyGroupDetails(con,zipCode, message);

                    } else {
                        applyContactDetails(con, zipCode, message);

                    }
                    items.add(con);
                } while (res.moveToNext());
            }

        } catch (Exception e) {
            AppLogger.error(TAG, e.getMessage());
        } finally {
            if (res != null) {
                res.close();
            }
        }
        return items;
    }

    /**
     * Null or empty jids are ignored. Every row with this jid is deleted, and messages are not
     * touched.
     */
    public void deleteConversation(String jid) {
        if (jid==null || jid.equals("")){
            return;
        }
        try {
            SQLiteDatabase db = DatabaseProvider.getWritableDatabase(context);
            if (db == null) {
                return;
            }
            db.delete("t_conversation", "c_conversation_jid = ?", new String[]{jid});
        } catch (Exception e) {
            AppLogger.error(TAG, e.getMessage());
        }
    }

    /**
     * Returns null when no conversation has a stored last message. The loop overwrites the result
     * on each row, so the last row read, the most recently updated conversation, wins.
     */
    public Conversation getLatestConversation() {
        Conversation conversation = null;

        Cursor res = null;
        try {
            SQLiteDatabase db = DatabaseProvider.getReadableDatabase(context);
            if (db == null) {
                return conversation;
            }

            String zipCode = PhoneUtils.getZipCode();
            res = db.rawQuery("SELECT * FROM t_conversation LEFT OUTER JOIN t_group ON c_group_id = g_group_id"
                                + " INNER JOIN message ON c_last_message_id = message_id ORDER BY c_last_update_date", null);
            if (res != null && res.moveToFirst()) {
                do {
                    // A full object is built for each row, including a creator query for group
                    // rows, even though only the last one is returned.
                    conversation = new Conversation(res);
                    if (conversation.getGroup() != null) {
                        conversation.getGroup().setOwner(contactDao.getGroupCreator(conversation.getGroupId()));
                    }
                    ZangiMessage message = new ZangiMessage(res);
                    conversation.setLastMessage(message);
                    // The name comes from the message's chat field rather than the conversation
                    // jid. Group conversations also get this number-style name, not their title,
                    // and setNumberSet is not called.
                    String contactName = PhoneUtils.removeHawkDomain(message.getChat());
                    long number = NumberUtils.toLong(contactName, -1);
                    if (number != -1) {
                        contactName = "+" + contactName;
                    } else {
                        if (contactName.equalsIgnoreCase("bipme")) {
                            contactName = "BiPme";
                            conversation.setHidden(true);
                        }
                    }

                    ZangiContact c = null;
                    String displayName = null;
                    if (c != null) {
                        displayName = c.getName();
                    }
                    if (displayName == null) {
                        displayName = contactName;
                    }
                    String phoneNumber = null;
                    if (c != null) {
                        phoneNumber = c.getRealNumber(contactName, zipCode);
                    }
                    if (phoneNumber == null) {
                        phoneNumber = contactName;
                    }
                    if (NumberUtils.toLong(contactName, -1) != -1) {
                        displayName = contactName;
                    }
                    Long contactExtId = null;
                    if (c != null) {
                        contactExtId = c.getExtId();
                    }
                    conversation.setDisplayName(displayName);
                    conversation.setDisplayNumber(phoneNumber);
                    conversation.setCreatedDate(new Date(message.getTime().longValue()));
                } while (res.moveToNext());
            } else {
                conversation = null;
            }

        } catch (Exception e) {
            AppLogger.error(TAG, e.getMessage());
        } finally {
            if (res != null) {
                res.close();
            }
        }
        return conversation;
    }

    /**
     * Returns true only when the stored value is 1. No row, no database, a missing column or an
     * exception all give false. The first row decides the answer whenever the column exists.
     */
    public boolean isAutoTranslateOn(String jid) {
        Cursor res = null;
        int column;
        try {
            SQLiteDatabase db = DatabaseProvider.getReadableDatabase(context);
            if (db == null) {
                return false;
            }

            res = db.rawQuery("SELECT * FROM t_conversation WHERE c_conversation_jid = ?", new String[]{String.valueOf(jid)});
            if (res != null && res.moveToFirst()) {
                do {
                    column = res.getColumnIndex("c_auto_translate_on");
                    if (column > -1) {
                        return res.getInt(column) == 1;
                    }
                } while (res.moveToNext());
            }
        } catch (Exception e) {
            AppLogger.error(TAG, e.getMessage());
        } finally {
            if (res != null) {
                res.close();
            }
        }
        return false;
    }


    /**
     * Writes 1 or 0 to every row with this jid. When no row matches, nothing is created.
     */
    public synchronized void setAutoTranslate(String jid, boolean isOn) {
        try {
            SQLiteDatabase db = DatabaseProvider.getWritableDatabase(context);
            ContentValues cv = new ContentValues();
            cv.put("c_auto_translate_on", (isOn ? 1 : 0));
            db.update("t_conversation", cv, "c_conversation_jid=?", new String[]{String.valueOf(jid)});
        } catch (Exception e) {
            AppLogger.error(TAG, e.getMessage());
        }
    }

    /**
     * Unlike getConversation, a missing jid gives null and no row is inserted. If the mute join
     * yields several rows, the loop keeps the last one.
     */
    public Conversation getConversationByJid(String jid) {
        Cursor res = null;
        Conversation conversation = null;
        try {
            SQLiteDatabase db = DatabaseProvider.getReadableDatabase(context);
            if (db == null) {
                return conversation;
            }

            String zipCode = PhoneUtils.getZipCode();
            res = db.rawQuery("SELECT * FROM t_conversation LEFT OUTER JOIN t_group ON c_group_id = g_group_id"
                                    + " LEFT OUTER JOIN mute_items ON c_conversation_jid like mute_item_strid || '%' "
                                    + " LEFT OUTER JOIN message ON c_last_message_id = message_id"
                                    + " WHERE c_conversation_jid = ?", new String[]{String.valueOf(jid)});


            if (res != null && res.moveToFirst()) {
                do {
                    conversation = new Conversation(res);
                    ZangiMessage message = new ZangiMessage(res);
                    conversation.setLastMessage(message);
                    ConversationSettings conversationSettings = new ConversationSettings(res);
                    conversation.setExtraInfo(conversationSettings);
                    if (conversation.getGroup() != null) {
                        conversation.getGroup().setOwner(contactDao.getGroupCreator(conversation.getGroupId()));
                        applyGroupDetails(conversation, zipCode, message);
                    } else {
                        applyContactDetails(conversation, zipCode, message);
                    }
                    // The mute lookup is keyed by the argument, which equals the row's jid.
                    conversation.setContact(muteDao.getContact(jid));
                } while (res.moveToNext());
            } else {
                conversation = null;
            }

        } catch (Exception e) {
            AppLogger.error(TAG, e.getMessage());
        } finally {
            if (res != null) {
                res.close();
            }
        }
        return conversation;
    }

    /**
     * The id is appended directly to the SQL. A null id produces "c_conversation_id =null", which
     * matches no row, so the method returns null.
     */
    public Conversation getConversationById(Long id) {
        Cursor res = null;
        Conversation conversation = null;
        try {
            SQLiteDatabase db = DatabaseProvider.getReadableDatabase(context);
            if (db == null) {
                return conversation;
            }
            String zipCode = PhoneUtils.getZipCode();
            res = db.rawQuery("SELECT * FROM t_conversation LEFT OUTER JOIN t_group ON c_group_id = g_group_id"
                                    + " LEFT OUTER JOIN mute_items ON c_conversation_jid like mute_item_strid || '%' "
                                    + " LEFT OUTER JOIN message ON c_last_message_id = message_id"
                                    + " WHERE c_conversation_id =" + id, null);


            if (res != null && res.moveToFirst()) {
                do {
                    conversation = new Conversation(res);
                    ZangiMessage message = new ZangiMessage(res);
                    conversation.setLastMessage(message);
                    ConversationSettings conversationSettings = new ConversationSettings(res);
                    conversation.setExtraInfo(conversationSettings);
                    if (conversation.getGroup() != null) {
                        conversation.getGroup().setOwner(contactDao.getGroupCreator(conversation.getGroupId()));
                        applyGroupDetails(conversation, zipCode, message);
                    } else {
                        applyContactDetails(conversation, zipCode, message);
                    }
                    // The mute lookup uses the jid read from the row, since only the id was given.
                    conversation.setContact(this.muteDao.getContact(conversation.getConversationJid()));
                } while (res.moveToNext());
            } else {
                conversation = null;
            }

        } catch (Exception e) {
            AppLogger.error(TAG, e.getMessage());
        } finally {
            if (res != null) {
                res.close();
            }
        }
        return conversation;
    }
}
