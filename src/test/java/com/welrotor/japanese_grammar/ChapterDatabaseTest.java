/*
 * Checks how ChapterOpenHelper treats a database file left by an earlier install, and what the two
 * providers return through the ContentResolver. Each test writes its setup straight to the
 * database path or queries through the resolver. Results are read back one column at a time and
 * compared as lists of strings.
 */
package com.welrotor.japanese_grammar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.welrotor.japanese_grammar.contentprovider.ChapterProvider;
import com.welrotor.japanese_grammar.contentprovider.ExerciseProvider;
import com.welrotor.japanese_grammar.database.helper.ChapterOpenHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The bundled database as the app installs it, and the providers over it. */
public class ChapterDatabaseTest extends AppTestCase {

	private final Context context = RuntimeEnvironment.getApplication();
	private final ContentResolver resolver = context.getContentResolver();

	/** Leaves a database at the app's path as an earlier install would have. */
	private void installed(int version, String... statements) {
		// The same file name the app's helper opens, so the next getInstance finds this file.
		File path = context.getDatabasePath("chapters.sqlite");
		path.getParentFile().mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(path, null);
		for (String statement : statements) {
			db.execSQL(statement);
		}
		// The stored user version is what the helper compares when it decides to keep or replace
		// the file.
		db.setVersion(version);
		db.close();
	}

	private List<String> column(Cursor cursor, String name) {
		List<String> values = new ArrayList<String>();
		while (cursor.moveToNext()) {
			values.add(cursor.getString(cursor.getColumnIndex(name)));
		}
		// Closes the cursor after reading it, so callers can pass a fresh query inline.
		cursor.close();
		return values;
	}

	private List<String> titles(String selection, String... args) {
		return column(resolver.query(ChapterProvider.CONTENT_URI, null, selection, args, null), "title");
	}

	/** The chapters' titles that the helper installs, as a new process would open it. */
	private List<String> installedTitles() throws Exception {
		// Closes and clears the singleton so getInstance opens the file again, as a new process
		// would.
		forgetDatabaseHelper();
		SQLiteDatabase db = ChapterOpenHelper.getInstance(context).getReadableDatabase();
		return column(db.rawQuery("SELECT title FROM chapters ORDER BY _id", null), "title");
	}

	@Test
	public void aBlankOrOutdatedDatabaseIsReplacedAndACurrentOneKept() throws Exception {
		// A version-2 file with no tables is replaced by the full bundled set of six chapters.
		installed(2);
		assertEquals(6, installedTitles().size());

		// An older version is replaced even though it holds data.
		installed(1, "DELETE FROM chapters WHERE _id > 1");
		assertEquals(6, installedTitles().size());

		// A current version is kept as it is, so only the one chapter that was left remains.
		installed(2, "DELETE FROM chapters WHERE _id > 1");
		assertEquals(List.of("は"), installedTitles());
	}

	@Test
	public void rowsComeBackByIdWithTheProjectionAsked() {
		Cursor chapter = resolver.query(Uri.parse(ChapterProvider.CONTENT_URI + "/1"),
				new String[] { "_id", "exercise_id", "content" }, null, null, null);
		// Only the three columns asked for come back.
		assertEquals(3, chapter.getColumnCount());
		assertEquals(List.of("1"), column(chapter, "exercise_id"));

		Cursor exercise = resolver.query(Uri.parse(ExerciseProvider.CONTENT_URI + "/1"),
				new String[] { "_id", "content" }, null, null, null);
		assertTrue(column(exercise, "content").get(0).contains("class=\"answer\""));

		// An id that matches no row gives an empty cursor, not null.
		Cursor unknown = resolver.query(Uri.parse(ChapterProvider.CONTENT_URI + "/99"), null, null, null, null);
		assertEquals(0, unknown.getCount());
		unknown.close();
	}

	@Test
	public void theListHasAHeadingPerGroupAndTheSelectionNarrowsIt() {
		Cursor list = resolver.query(ChapterProvider.CONTENT_URI, null, null, null, null);
		List<String> ids = column(list, "_id");
		// Each group's heading, with its negated id, comes before that group's chapters, and
		// groups appear in group id order.
		assertEquals(List.of("-1", "1", "2", "3", "-2", "4", "5", "6"), ids);

		// Only groups that still hold a matching chapter get a heading.
		assertEquals(List.of("Verb forms", "ない"), titles("words LIKE ?", "%negative%"));
		// Rows follow group and id order, not the order of the arguments.
		assertEquals(List.of("Particles", "が", "Verb forms", "て"), titles("_id IN (?, ?)", "5", "2"));
		// No matching chapter means no heading either.
		assertEquals(List.of(), titles("title = ?", "nothing"));
	}
}
