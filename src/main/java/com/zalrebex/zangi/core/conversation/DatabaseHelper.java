/*
 * Opens the chat SQLite database through one helper tied to the running application's context. On
 * first open it creates the tables for chats, groups, group members, messages, recent calls and
 * mute entries. Callers reach it through getInstance, which builds a new helper whenever the
 * current application context changes.
 */
package com.zalrebex.zangi.core.conversation;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zalrebex.zangi.ZangiApplication;

/**
 * The chat database. Every query joins these tables with SELECT *, so each table's columns carry
 * their own prefix and no name is shared by two tables.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	/**
	 * These are passed to SQLiteOpenHelper. An existing file with a lower stored version makes it
	 * call onUpgrade, and a missing file makes it call onCreate.
	 */
	private static final String DATABASE_NAME = "zangi_chat.db";
	private static final int DATABASE_VERSION = 1;

	/**
	 * Replaced, not reused, when a different application context becomes current.
	 */
	private static DatabaseHelper sInstance;

	private final Context context;

	private DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}

	/**
	 * One helper for the running application, also for a caller that still holds an earlier
	 * application's context (a transfer finishing late), so the cached handles stay on this one.
	 */
	public static synchronized DatabaseHelper getInstance(Context context) {
		// The context stored by ZangiApplication wins; the caller's application context is used
		// only while none is stored yet.
		Context app = ZangiApplication.getContext() != null ? ZangiApplication.getContext() : context.getApplicationContext();
		// Contexts are compared by identity, so a new application object gets a new helper for the
		// same file name.
		if (sInstance == null || sInstance.context != app) {
			sInstance = new DatabaseHelper(app);
		}
		return sInstance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// c_conversation_jid is UNIQUE, so a second insert with the same chat id fails instead of
		// adding a duplicate chat row.
		db.execSQL("CREATE TABLE t_conversation (c_conversation_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " c_incomplete_text TEXT, c_auto_translate_on INTEGER DEFAULT 0, c_background TEXT,"
				+ " c_last_message_id INTEGER, c_last_update_date INTEGER, c_group_id INTEGER,"
				+ " c_conversation_jid TEXT UNIQUE)");
		db.execSQL("CREATE TABLE t_group (g_group_id INTEGER PRIMARY KEY AUTOINCREMENT, g_name TEXT,"
				+ " g_uid TEXT UNIQUE, g_state INTEGER DEFAULT 0, g_status TEXT, g_members TEXT, g_avatar TEXT,"
				+ " g_type INTEGER DEFAULT 0)");
		db.execSQL("CREATE TABLE t_group_member (m_id INTEGER PRIMARY KEY AUTOINCREMENT, m_chatjid TEXT,"
				+ " m_member_group_id INTEGER, m_member_chat_uid TEXT, m_memberrole INTEGER, m_memberjid TEXT)");
		// msg_id is UNIQUE, so one message id cannot be stored twice. Most status and flag columns
		// default to 0 when an insert leaves them out.
		db.execSQL("CREATE TABLE message (message_id INTEGER PRIMARY KEY AUTOINCREMENT, msg_conv_id INTEGER,"
				+ " msg_id TEXT UNIQUE, msg_from TEXT, msg_to TEXT, msg_chat TEXT, msg_time INTEGER, msg_text TEXT,"
				+ " msg_info TEXT, msg_type INTEGER DEFAULT 0, msg_base_type INTEGER DEFAULT 0,"
				+ " msg_status INTEGER DEFAULT 0, msg_incoming INTEGER DEFAULT 0, msg_group INTEGER DEFAULT 0,"
				+ " msg_unread INTEGER DEFAULT 0, msg_delivered INTEGER DEFAULT 0, msg_seen INTEGER DEFAULT 0,"
				+ " msg_seen_delivered INTEGER DEFAULT 0, msg_file_path TEXT, msg_file_remote_path TEXT,"
				+ " msg_file_size INTEGER DEFAULT 0, msg_file_duration INTEGER DEFAULT 0, msg_file_description TEXT,"
				+ " msg_rel TEXT, msg_extra TEXT, msg_file_transfer_id INTEGER DEFAULT 0)");
		// The index is ordered by msg_chat and then msg_time, so lookups of one chat's messages
		// sorted by time can use it.
		db.execSQL("CREATE INDEX message_chat_index ON message (msg_chat, msg_time)");
		db.execSQL("CREATE TABLE t_recent (r_id INTEGER PRIMARY KEY AUTOINCREMENT, r_number TEXT, r_date INTEGER,"
				+ " r_duration INTEGER DEFAULT 0, r_type INTEGER DEFAULT 0, r_video INTEGER DEFAULT 0)");
		db.execSQL("CREATE TABLE mute_items (mute_item_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " mute_item_strid TEXT, mute_item_until INTEGER DEFAULT 0)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
