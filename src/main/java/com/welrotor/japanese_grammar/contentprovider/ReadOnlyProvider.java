package com.welrotor.japanese_grammar.contentprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.welrotor.japanese_grammar.database.helper.ChapterOpenHelper;

/**
 * Base of the providers over the bundled database, which is read-only: writes are refused.
 */
abstract class ReadOnlyProvider extends ContentProvider {

	protected ChapterOpenHelper _helper;

	/**
	 * Runs once per process, so the database is installed and the saved scroll positions are
	 * cleared once per start.
	 */
	@Override
	public boolean onCreate() {
		_helper = ChapterOpenHelper.getInstance(getContext());
		return true;
	}

	/**
	 * Answers the row whose id is the last segment of the URI, e.g. CONTENT_URI/12 gives row 12.
	 */
	protected Cursor queryRow(Uri uri, String table, String[] projection) {
		return _helper.getReadableDatabase().query(table, projection, BaseColumns._ID + " = ?",
				new String[] { uri.getLastPathSegment() }, null, null, null);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("read-only");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("read-only");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("read-only");
	}
}
