/*
 * Runs the app under the large qualifier, where the list and the page sit side by side in a
 * SplitView instead of a drawer. The tests check hiding the list pane, bringing it back with a
 * search, and the trip from a chapter to its exercise and back up.
 */
package com.welrotor.japanese_grammar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SearchView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** The large-screen layout: the list and the page side by side in a SplitView. */
@Config(qualifiers = "large")
public class TwoPaneTest extends AppTestCase {

	@Test
	public void theListPaneHidesAndASearchShowsItAgain() {
		start();
		// Large screens have no drawer, so page actions show while the list is visible.
		assertNull(activity.findViewById(R.id.drawer_layout));
		open(1);
		assertTrue(content() instanceof ChapterFragment);
		assertTrue(menuItem(R.id.action_next).isVisible());
		assertTrue(menuItem(R.id.action_bookmark).isVisible());

		View navigation = activity.findViewById(R.id.navigation);
		((ViewGroup) activity.findViewById(R.id.split_view)).getChildAt(1).performClick();
		assertEquals(View.GONE, navigation.getVisibility());
		((SearchView) menuItem(R.id.action_search).getActionView()).setQuery("te", false);
		settle();
		assertEquals(View.VISIBLE, navigation.getVisibility());
	}

	@Test
	public void theExerciseButtonOpensTheExerciseAndUpReturnsToTheChapter() {
		start();
		open(1);
		pageLoaded();
		content().getView().findViewById(R.id.exerciseButton).performClick();
		settle();
		assertTrue(content() instanceof ExerciseFragment);
		assertTrue(loadedPage().contains("Choose the particle"));
		assertTrue(loadedPage().contains("scripts/exercises.js"));
		assertTrue(loadedPage().contains("scripts/exercises.css"));

		ExerciseFragment.WebViewInterface closed =
				(ExerciseFragment.WebViewInterface) shadowOf(webView()).getJavascriptInterface("Android");

		click(android.R.id.home);
		assertTrue(content() instanceof ChapterFragment);
		assertEquals("1", ((ChapterFragment) content())._contentId);
		// The exercise page may still report its load after the app was closed.
		controller.pause().stop().destroy();
		closed.pageLoaded();
		ShadowLooper.idleMainLooper();
	}
}
