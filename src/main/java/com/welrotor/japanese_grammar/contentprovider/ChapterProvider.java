package com.welrotor.japanese_grammar.contentprovider;

import android.database.Cursor;
import android.net.Uri;

import com.welrotor.japanese_grammar.database.Chapter;
import com.welrotor.japanese_grammar.database.Group;

/**
 * Answers the chapters of the bundled database. CONTENT_URI/id gives one chapter. CONTENT_URI
 * itself gives the navigation list: the chapters that match the selection, ordered by group, each
 * group led by a heading row whose _id is the negated group id, so no chapter id matches it.
 */
public class ChapterProvider extends ReadOnlyProvider {

	public static final String AUTHORITY = "com.welrotor.japanese_grammar.chapters";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + Chapter.Contract.TABLE_NAME);

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		if (uri.getPathSegments().size() > 1) {
			return queryRow(uri, Chapter.Contract.TABLE_NAME, projection);
		}
		// The selection applies to the chapters table in both halves of the union, so its
		// arguments are bound twice.
		String chapters = "(SELECT * FROM " + Chapter.Contract.TABLE_NAME
				+ (selection == null ? "" : " WHERE " + selection) + ")";
		String sql = "SELECT c._id AS _id, c.title AS title, c.subtitle AS subtitle, g.name AS "
				+ Chapter.Contract.GROUP_NAME + ", g._id AS sort_group, 1 AS sort_kind FROM " + chapters
				+ " c JOIN " + Group.Contract.TABLE_NAME + " g ON g._id = c.group_id"
				+ " UNION ALL SELECT -g._id, g.name, NULL, g.name, g._id, 0 FROM " + Group.Contract.TABLE_NAME
				+ " g WHERE g._id IN (SELECT group_id FROM " + chapters + ")"
				+ " ORDER BY sort_group, sort_kind, _id";
		String[] args = null;
		if (selectionArgs != null) {
			args = new String[selectionArgs.length * 2];
			System.arraycopy(selectionArgs, 0, args, 0, selectionArgs.length);
			System.arraycopy(selectionArgs, 0, args, selectionArgs.length, selectionArgs.length);
		}
		return _helper.getReadableDatabase().rawQuery(sql, args);
	}
}
