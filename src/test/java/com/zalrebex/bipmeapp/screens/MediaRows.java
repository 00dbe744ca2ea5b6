/*
 * A content provider for tests that stores each inserted row together with the exact Uri it was
 * inserted under. A query returns only the rows inserted under an equal Uri, with the columns in
 * projection order. Delete, update and getType do nothing.
 */
package com.zalrebex.bipmeapp.screens;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/** A phone's content provider for tests (the media store): rows inserted under a table's address, read back by it. */
public class MediaRows extends ContentProvider {

	/**
	 * Two parallel lists: entry r of tables is the Uri under which entry r of rows was inserted.
	 * Both lists grow together on each insert and must stay the same length.
	 */
	protected final List<Uri> tables = new ArrayList<Uri>();
	protected final List<ContentValues> rows = new ArrayList<ContentValues>();

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		tables.add(uri);
		rows.add(values);
		// The appended id is the count of rows across all tables. An insert into images and then
		// one into video return the image Uri ending in 1 and the video Uri ending in 2.
		return Uri.withAppendedPath(uri, String.valueOf(rows.size()));
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		// Callers must pass a projection, because its length sizes each row.
		MatrixCursor cursor = new MatrixCursor(projection);
		for (int r = 0; r < rows.size(); r++) {
			if (tables.get(r).equals(uri)) {
				Object[] values = new Object[projection.length];
				for (int i = 0; i < projection.length; i++) {
					// A column the row never had reads back as null rather than failing.
					values[i] = rows.get(r).get(projection[i]);
				}
				cursor.addRow(values);
			}
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
