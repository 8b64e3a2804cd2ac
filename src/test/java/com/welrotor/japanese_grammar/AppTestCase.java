package com.welrotor.japanese_grammar;

import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;

import com.welrotor.japanese_grammar.database.helper.ChapterOpenHelper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts LauncherActivity as the app does and waits for its loaders, whose queries run on
 * background threads.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	protected ActivityController<LauncherActivity> controller;
	protected LauncherActivity activity;
	protected ListView list;

	/** The helper is a process-wide singleton, while each test is a new install. */
	@Before
	public void forgetDatabaseHelper() throws Exception {
		Field instance = ChapterOpenHelper.class.getDeclaredField("_instance");
		instance.setAccessible(true);
		if (instance.get(null) != null) {
			((ChapterOpenHelper) instance.get(null)).close();
		}
		instance.set(null, null);
	}

	protected void start() {
		controller = Robolectric.buildActivity(LauncherActivity.class).setup();
		attach();
	}

	protected void attach() {
		activity = controller.get();
		list = activity.findViewById(R.id.navigation_list);
		settle();
	}

	/** Runs the main looper until no fragment's loader still waits for its data. */
	protected void settle() {
		for (int i = 0; i < 500; i++) {
			ShadowLooper.idleMainLooper();
			boolean waiting = false;
			for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
				waiting |= LoaderManager.getInstance(fragment).hasRunningLoaders();
			}
			if (!waiting) {
				return;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("loaders did not finish");
	}

	protected void open(int position) {
		shadowOf(list).performItemClick(position);
		settle();
	}

	protected void click(int menuItemId) {
		shadowOf(activity).clickMenuItem(menuItemId);
		settle();
	}

	/** The object that the chapter's scripts reach as "Android". */
	protected ChapterFragment.WebViewInterface javascriptInterface() {
		return (ChapterFragment.WebViewInterface) shadowOf(webView()).getJavascriptInterface("Android");
	}

	/** What script.js reports through the "Android" interface once the page is ready. */
	protected void pageLoaded() {
		javascriptInterface().pageLoaded();
		ShadowLooper.idleMainLooper();
	}

	protected MenuItem menuItem(int id) {
		return shadowOf(activity).getOptionsMenu().findItem(id);
	}

	protected Fragment content() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.content);
	}

	protected WebView webView() {
		return content().getView().findViewById(R.id.chapter_detail);
	}

	protected String loadedPage() {
		return shadowOf(webView()).getLastLoadDataWithBaseURL().data;
	}

	protected String title() {
		return activity.getSupportActionBar().getTitle().toString();
	}

	/** The titles of the list's rows: group names on heading rows. */
	protected List<String> rows() {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			Cursor row = (Cursor) list.getItemAtPosition(i);
			titles.add(row.getString(row.getColumnIndex("title")));
		}
		return titles;
	}
}
