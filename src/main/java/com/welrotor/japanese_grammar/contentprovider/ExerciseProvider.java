/*
 * Serves a single exercise row, looked up by the id at the end of the URI.
 */
package com.welrotor.japanese_grammar.contentprovider;

import android.database.Cursor;
import android.net.Uri;

import com.welrotor.japanese_grammar.database.Exercise;

/**
 * Answers one exercise of the bundled database: CONTENT_URI/id.
 */
public class ExerciseProvider extends ReadOnlyProvider {

	public static final String AUTHORITY = "com.welrotor.japanese_grammar.exercises";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + Exercise.Contract.TABLE_NAME);

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// The selection, its arguments and the sort order are all ignored; the row id comes from
		// the URI's last segment alone.
		return queryRow(uri, Exercise.Contract.TABLE_NAME, projection);
	}
}
