/*
 * Shows the chapter list from ChapterProvider in a ListView and reports taps to the host activity
 * through Callbacks. One loader builds its selection from the bookmark toggle and the last search
 * text. onSearch, the toggle and restartLoader all rerun that loader, and each finished cursor is
 * swapped into the adapter and announced to LauncherActivity. The adapter greys heading rows and
 * refuses clicks on them. applyTheme recolours rows through the _dark flag that bindView reads, so
 * onCreateView must have run before it.
 */
package com.welrotor.japanese_grammar;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.welrotor.japanese_grammar.contentprovider.ChapterProvider;
import com.welrotor.japanese_grammar.database.Chapter;
import com.welrotor.japanese_grammar.lib.Bookmark;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The navigation list: the chapters under their group headings, or only the bookmarked ones, as
 * narrowed by the search text. Heading rows have a negative _id and are disabled items.
 */
public class NavigationFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Implemented by the host; onAttach casts the context to it, so a host without it fails with a
	 * ClassCastException on attach.
	 */
	public interface Callbacks {
		void onItemSelected(int id);
	}

	/**
	 * The only loader id; restartLoader reuses it, so each rerun replaces the earlier query
	 * instead of adding a second loader.
	 */
	private static final int NAVIGATION_ID = 200;

	private Callbacks _callbacks;
	private View _rootView;
	private ListView _list;
	private ToggleButton _bookmarkToggle;
	private SimpleCursorAdapter _adapter;
	private String _query;
	private boolean _dark;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		_callbacks = (Callbacks) context;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		_rootView = inflater.inflate(R.layout.fragment_navigation, container, false);
		_list = _rootView.findViewById(R.id.navigation_list);
		_bookmarkToggle = _rootView.findViewById(R.id.bookmark_toggle);
		_adapter = new SimpleCursorAdapter(getActivity(), android.R.layout.simple_list_item_activated_2, null,
				new String[] { Chapter.Contract.TITLE, Chapter.Contract.SUBTITLE },
				new int[] { android.R.id.text1, android.R.id.text2 }, 0) {
			@Override
			public boolean isEnabled(int position) {
				Cursor cursor = getCursor();
				// Heading rows hold a negative _id, so this keeps them from being clicked or
				// activated; a missing cursor or position also counts as disabled.
				return cursor != null && cursor.moveToPosition(position) && !isHeading(cursor);
			}

			@Override
			public void bindView(View view, Context context, Cursor cursor) {
				super.bindView(view, context, cursor);
				boolean heading = isHeading(cursor);
				// Headings get a grey band, and text colours follow _dark on every row, which is
				// why applyTheme only has to notify the adapter.
				view.setBackgroundColor(heading ? (_dark ? Color.DKGRAY : Color.LTGRAY) : Color.TRANSPARENT);
				((TextView) view.findViewById(android.R.id.text1)).setTextColor(_dark ? Color.WHITE : Color.BLACK);
				((TextView) view.findViewById(android.R.id.text2)).setTextColor(_dark ? Color.LTGRAY : Color.DKGRAY);
			}
		};
		_list.setAdapter(_adapter);
		_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Passes the list position, which counts heading rows, not the row's _id.
				_callbacks.onItemSelected(position);
			}
		});
		_bookmarkToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				restartLoader();
			}
		});
		applyTheme();
		return _rootView;
	}

	private static boolean isHeading(Cursor cursor) {
		// ChapterProvider gives each heading the negated group id, e.g. group 2 yields -2, while
		// chapter ids stay positive.
		return cursor.getLong(cursor.getColumnIndex(Chapter.Contract._ID)) < 0;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getLoaderManager().initLoader(NAVIGATION_ID, null, this);
	}

	public void setActivateOnItemClick(boolean activateOnItemClick) {
		// Needs the list built in onCreateView; single choice keeps the tapped row shown as
		// checked.
		_list.setChoiceMode(activateOnItemClick ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_NONE);
	}

	/**
	 * Narrows the list to the chapters whose title, subtitle or words hold the text; an empty text
	 * restores the list.
	 */
	public void onSearch(String text) {
		// A null or empty text drops the search clause in onCreateLoader.
		_query = text;
		restartLoader();
	}

	public boolean isOnBookmark() {
		return _bookmarkToggle.isChecked();
	}

	public void restartLoader() {
		getLoaderManager().restartLoader(NAVIGATION_ID, null, this);
	}

	/**
	 * Colours the list after the theme stored in the activity's preferences.
	 */
	public void applyTheme() {
		// Reads the same preference key that GuideContentFragment uses, so the page and the list
		// follow one stored choice.
		_dark = getActivity().getPreferences(Context.MODE_PRIVATE).getBoolean(GuideContentFragment.THEME_PREF, false);
		_rootView.setBackgroundColor(_dark ? Color.BLACK : Color.WHITE);
		_adapter.notifyDataSetChanged();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		ArrayList<String> clauses = new ArrayList<String>();
		ArrayList<String> selectionArgs = new ArrayList<String>();
		// Clauses and their arguments are appended in the same order, so placeholders and values
		// line up. With bookmarks "2,5" and the text "te", the selection is "_id IN (?,?) AND
		// (title LIKE ? OR subtitle LIKE ? OR words LIKE ?)" and the arguments are 2, 5 and then
		// %te% three times.
		if (isOnBookmark()) {
			String list = Bookmark.getList(getActivity());
			// With no stored list the clause becomes "_id IN ()", which SQLite accepts and which
			// matches no chapter.
			String[] ids = list == null ? new String[0] : list.split(",");
			clauses.add(Chapter.Contract._ID + " IN (" + TextUtils.join(",", Collections.nCopies(ids.length, "?")) + ")");
			Collections.addAll(selectionArgs, ids);
		}
		if (!TextUtils.isEmpty(_query)) {
			clauses.add("(" + Chapter.Contract.TITLE + " LIKE ? OR " + Chapter.Contract.SUBTITLE + " LIKE ? OR "
					+ Chapter.Contract.WORDS + " LIKE ?)");
			// The text is wrapped in % so it matches anywhere inside each of the three columns.
			selectionArgs.addAll(Collections.nCopies(3, "%" + _query + "%"));
		}
		// ChapterProvider binds this argument array twice, once for each half of its union, and
		// adds the group headings itself.
		return new CursorLoader(getActivity(), ChapterProvider.CONTENT_URI, null,
				clauses.isEmpty() ? null : TextUtils.join(" AND ", clauses),
				selectionArgs.toArray(new String[0]), null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// The host is told only after the rows are in place, and the cast means the fragment works
		// only inside LauncherActivity.
		_adapter.swapCursor(data);
		((LauncherActivity) getActivity()).onLoadFinished();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Lets go of the cursor the loader is about to drop, so the list stops reading from it.
		_adapter.swapCursor(null);
	}
}
