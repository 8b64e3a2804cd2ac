/*
 * Drives LauncherActivity through the default phone layout: list taps, previous and next,
 * bookmarks, search, the about page, theme, zoom and scroll memory, back, recreation, the drawer,
 * links and sounds. Each test starts the activity, acts through views, menu items or the page's
 * script interface, and then waits with settle before it checks titles, checked positions, list
 * rows or loaded pages. Scripts never run here, so pageLoaded stands in for script.js reporting
 * the page.
 */
package com.welrotor.japanese_grammar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.ToggleButton;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The app on a phone, where the chapter list is a navigation drawer. */
public class LauncherActivityTest extends AppTestCase {

	/**
	 * List positions, counting heading rows: position 0 is the "Particles" heading, so は sits at
	 * 1, and the "Verb forms" heading takes 4, so ます sits at 5 while its chapter id is 4.
	 */
	private static final int WA = 1, GA = 2, O = 3, MASU = 5, TE = 6, NAI = 7;

	private int visibility(int id) {
		return content().getView().findViewById(id).getVisibility();
	}

	/**
	 * Order: previous, next, bookmark, about; compared as one array against all(true) or
	 * all(false).
	 */
	private boolean[] pageActionsVisible() {
		return new boolean[] { menuItem(R.id.action_previous).isVisible(), menuItem(R.id.action_next).isVisible(),
				menuItem(R.id.action_bookmark).isVisible(), menuItem(R.id.action_about).isVisible() };
	}

	private boolean[] all(boolean visible) {
		return new boolean[] { visible, visible, visible, visible };
	}

	/**
	 * The drawable resource the star icon was built from, either star_on or star_off.
	 */
	private int bookmarkIcon() {
		return shadowOf(menuItem(R.id.action_bookmark).getIcon()).getCreatedFromResId();
	}

	/**
	 * The navigation view's colour that applyTheme sets; the cast holds only while that background
	 * is a plain colour.
	 */
	private int listBackground() {
		return ((ColorDrawable) activity.findViewById(R.id.navigation).getBackground()).getColor();
	}

	private SharedPreferences prefs() {
		return activity.getPreferences(Context.MODE_PRIVATE);
	}

	@Test
	public void startShowsAboutAndTheChaptersUnderTheirGroups() {
		start();
		assertTrue(activity.getDatabasePath("chapters.sqlite").exists());
		assertTrue(content() instanceof AboutFragment);
		assertEquals("Japanese Grammar", title());
		assertEquals(Arrays.asList("Particles", "は", "が", "を", "Verb forms", "ます", "て", "ない"), rows());
		// Position 0 is a heading row, so the adapter refuses it.
		assertFalse(list.getAdapter().isEnabled(0));
		assertTrue(list.getAdapter().isEnabled(WA));
		// The about page hides every page action.
		assertArrayEquals(all(false), pageActionsVisible());
	}

	@Test
	public void tappingAChapterOpensItsPageWithTheScripts() throws Exception {
		start();
		open(WA);
		assertTrue(content() instanceof ChapterFragment);
		assertEquals("The topic particle は", title());
		assertEquals(WA, list.getCheckedItemPosition());
		assertArrayEquals(all(true), pageActionsVisible());
		assertEquals("file:///android_asset/", shadowOf(webView()).getLastLoadDataWithBaseURL().baseUrl);
		assertTrue(loadedPage().contains("は marks the topic"));
		// Every script and style sheet that the page names is packed, and script.js reports the load.
		Matcher names = Pattern.compile("(?:src|href)='(scripts/[^']+)'").matcher(loadedPage());
		int count = 0;
		while (names.find()) {
			// Each named asset must open and hold at least one byte.
			try (InputStream in = activity.getAssets().open(names.group(1))) {
				assertTrue(in.read() >= 0);
			}
			count++;
		}
		assertEquals(3, count);
		String script = new String(activity.getAssets().open("scripts/script.js").readAllBytes(), "UTF-8");
		assertTrue(script.contains("Android.pageLoaded()"));

		// The page stays hidden behind the progress view until the script reports the load.
		assertEquals(View.VISIBLE, visibility(R.id.progress));
		assertEquals(View.INVISIBLE, visibility(R.id.chapter_detail));
		pageLoaded();
		assertEquals(View.GONE, visibility(R.id.progress));
		assertEquals(View.VISIBLE, visibility(R.id.chapter_detail));
		assertEquals(View.VISIBLE, visibility(R.id.themeToggle));
		assertEquals(View.VISIBLE, visibility(R.id.exerciseButton));

		// A chapter without an exercise keeps the button hidden.
		open(GA);
		pageLoaded();
		assertEquals(View.GONE, visibility(R.id.exerciseButton));
	}

	@Test
	public void previousAndNextStepOverGroupHeadingsAndStopAtTheEnds() {
		start();
		open(O);
		// From を at position 3, next skips the heading at 4 and lands on ます at 5.
		click(R.id.action_next);
		assertEquals("The polite ます form", title());
		assertEquals(MASU, list.getCheckedItemPosition());
		click(R.id.action_previous);
		assertEquals("The object particle を", title());
		assertEquals(O, list.getCheckedItemPosition());

		open(WA);
		// は is the first chapter, so previous leaves the selection where it was; ない, the last,
		// does the same for next.
		click(R.id.action_previous);
		assertEquals(WA, list.getCheckedItemPosition());
		assertEquals("The topic particle は", title());
		open(NAI);
		click(R.id.action_next);
		assertEquals(NAI, list.getCheckedItemPosition());
		assertEquals("The negative ない form", title());
	}

	@Test
	public void theStarTogglesTheBookmarkAndTheBookmarksViewListsThem() {
		start();
		open(GA);
		assertEquals(android.R.drawable.star_off, bookmarkIcon());
		click(R.id.action_bookmark);
		assertEquals(android.R.drawable.star_on, bookmarkIcon());

		// Turns on the bookmarks view, which reruns the list loader, hence the settle.
		activity.findViewById(R.id.bookmark_toggle).performClick();
		settle();
		assertTrue(activity._navigationFragment.isOnBookmark());
		assertEquals(Arrays.asList("Particles", "が"), rows());

		click(R.id.action_bookmark);
		assertEquals(android.R.drawable.star_off, bookmarkIcon());
		// With no bookmark left, not even a heading remains.
		assertEquals(Collections.emptyList(), rows());

		activity.findViewById(R.id.bookmark_toggle).performClick();
		settle();
		assertEquals(8, rows().size());
	}

	@Test
	public void searchNarrowsTheListAndClosingItRestoresIt() {
		start();
		SearchView search = (SearchView) menuItem(R.id.action_search).getActionView();
		// Search reruns the loader, so each query needs a settle before the rows are read.
		search.setQuery("particle", false);
		settle();
		assertEquals(Arrays.asList("Particles", "は", "が", "を"), rows());
		search.setQuery("conjugation", false);
		settle();
		assertEquals(Arrays.asList("Verb forms", "て"), rows());
		// The close button clears the query, which brings back all eight rows.
		search.findViewById(androidx.appcompat.R.id.search_close_btn).performClick();
		settle();
		assertEquals(8, rows().size());
	}

	@Test
	public void theAboutActionShowsTheAboutPageAgain() {
		start();
		open(WA);
		click(R.id.action_about);
		assertTrue(content() instanceof AboutFragment);
		assertEquals("Japanese Grammar", title());
		assertArrayEquals(all(false), pageActionsVisible());
	}

	@Test
	public void theThemeToggleDarkensThePageTheListAndLaterPages() {
		start();
		assertEquals(0xffffffff, listBackground());
		open(WA);
		pageLoaded();
		content().getView().findViewById(R.id.themeToggle).performClick();
		assertTrue(prefs().getBoolean(GuideContentFragment.THEME_PREF, false));
		// The loaded page is switched through a javascript URL rather than being reloaded.
		assertEquals("javascript:$('body').addClass('dark')", shadowOf(webView()).getLastLoadedUrl());
		assertEquals(0xff000000, listBackground());

		open(GA);
		// Pages opened later are built with the dark class already on the body.
		assertTrue(loadedPage().contains("<body class='dark'>"));
		assertTrue(((ToggleButton) content().getView().findViewById(R.id.themeToggle)).isChecked());
		content().getView().findViewById(R.id.themeToggle).performClick();
		assertFalse(prefs().getBoolean(GuideContentFragment.THEME_PREF, true));
		assertEquals("javascript:$('body').removeClass('dark')", shadowOf(webView()).getLastLoadedUrl());
	}

	@Test
	public void zoomAndScrollPositionsAreStoredAndRestored() throws Exception {
		// A position saved by an earlier run, which a new start clears.
		RuntimeEnvironment.getApplication().getSharedPreferences("scrollPrefs", Context.MODE_PRIVATE)
				.edit().putInt(GuideContentFragment.SCROLL_POS + "1", 120).commit();
		// Starting clears the saved scroll positions, so the value put in before start is gone.
		start();
		SharedPreferences scroll = activity.getSharedPreferences("scrollPrefs", Context.MODE_PRIVATE);
		assertTrue(scroll.getAll().isEmpty());
		prefs().edit().putInt(GuideContentFragment.ZOOM_LEVEL, 175).commit();

		open(WA);
		assertEquals(175, ((GuideContentFragment) content())._zoomLevel);
		WebView page = webView();
		page.scrollTo(0, 300);
		// The framework reports scrolls to the tree's observers when it draws.
		Method scrolled = ViewTreeObserver.class.getDeclaredMethod("dispatchOnScrollChanged");
		scrolled.setAccessible(true);
		scrolled.invoke(page.getViewTreeObserver());
		Field listeners = ViewTreeObserver.class.getDeclaredField("mOnScrollChangedListeners");
		listeners.setAccessible(true);
		Object windowListeners = listeners.get(page.getViewTreeObserver());
		Method size = windowListeners.getClass().getDeclaredMethod("size");
		size.setAccessible(true);
		// Counts the window's scroll listeners while the first page is open.
		int listening = (Integer) size.invoke(windowListeners);
		open(GA);
		// Leaving the page stored its scroll under SCROLL_POS plus the chapter id.
		assertEquals(300, scroll.getInt(GuideContentFragment.SCROLL_POS + "1", -1));
		// The closed page's view stops listening to the window's scrolls.
		assertEquals(listening, size.invoke(windowListeners));

		activity.onBackPressed();
		settle();
		// The chapter closed: its zoom is stored for the next page.
		assertEquals((int) (page.getScale() * 100), prefs().getInt(GuideContentFragment.ZOOM_LEVEL, -1));
		ChapterFragment chapter = (ChapterFragment) content();
		// Scroll is restored only once the page reports that its data has finished loading.
		assertEquals(0, webView().getScrollY());
		chapter.onLoadDataFinish(webView());
		assertEquals(300, webView().getScrollY());
	}

	@Test
	public void backReturnsToThePreviousChapterAndThenToAbout() {
		start();
		open(WA);
		open(GA);
		activity.onBackPressed();
		settle();
		assertEquals("The topic particle は", title());
		assertEquals(WA, list.getCheckedItemPosition());
		ChapterFragment.WebViewInterface closed = javascriptInterface();
		activity.onBackPressed();
		settle();
		assertEquals("Japanese Grammar", title());
		// With the about page shown, no row is checked.
		assertEquals(-1, list.getCheckedItemPosition());
		assertTrue(content() instanceof AboutFragment);
		// A page that finishes loading after it was closed changes nothing.
		closed.pageLoaded();
		// Runs anything the late call posted, so any failure shows up inside this test.
		ShadowLooper.idleMainLooper();

		open(O);
		assertEquals("The object particle を", title());
		assertEquals(O, list.getCheckedItemPosition());
	}

	@Test
	public void recreatingTheActivityReopensTheChapter() {
		start();
		open(O);
		controller.recreate();
		attach();
		assertTrue(content() instanceof ChapterFragment);
		// Chapter 3 is the one at position 3 (を), reopened from the saved state.
		assertEquals("3", ((ChapterFragment) content())._contentId);
		assertTrue(loadedPage().contains("を marks the direct object"));

		// An exercise is saved as the chapter that it belongs to.
		pageLoaded();
		// Opens the exercise; after recreation the content must still be chapter 3.
		content().getView().findViewById(R.id.exerciseButton).performClick();
		settle();
		controller.recreate();
		attach();
		assertTrue(content() instanceof ChapterFragment);
		assertEquals("3", ((ChapterFragment) content())._contentId);
	}

	@Test
	public void withTheDrawerOpenOnlySearchShows() {
		start();
		open(WA);
		DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
		// Opens without animation so the menu updates after one idle.
		drawer.openDrawer(GravityCompat.START, false);
		ShadowLooper.idleMainLooper();
		assertTrue(drawer.isDrawerOpen(GravityCompat.START));
		assertTrue(menuItem(R.id.action_search).isVisible());
		assertArrayEquals(all(false), pageActionsVisible());

		drawer.closeDrawer(GravityCompat.START, false);
		ShadowLooper.idleMainLooper();
		assertFalse(menuItem(R.id.action_search).isVisible());
		assertArrayEquals(all(true), pageActionsVisible());
	}

	@Test
	public void linksOpenOutsideTheAppAndYouTubeWatchLinksAsEmbedLinks() {
		start();
		open(TE);
		Matcher links = Pattern.compile("href=\"(http[^\"]+)\"").matcher(loadedPage());
		assertTrue(links.find());
		String external = links.group(1);
		assertTrue(links.find());
		String video = links.group(1);
		// True means the WebView does not load the link itself and an outside activity opens it.
		assertTrue(shadowOf(webView()).getWebViewClient().shouldOverrideUrlLoading(webView(), external));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(external, intent.getDataString());
		shadowOf(webView()).getWebViewClient().shouldOverrideUrlLoading(webView(), video);
		// The watch path is rewritten to the embed path before the link is opened.
		assertEquals(video.replace("/watch/", "/embed/"), shadowOf(activity).getNextStartedActivity().getDataString());
		assertTrue(video.contains("youtube.com/watch/"));
	}

	@Test
	public void aSoundLinkPlaysTheBundledSound() {
		// Gives every sound a 300 ms duration and no preparation delay, so playback can start at
		// once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
		start();
		open(TE);
		Matcher sound = Pattern.compile("Android.playSound\\('([^']+)'\\)").matcher(loadedPage());
		assertTrue(sound.find());
		ChapterFragment.WebViewInterface android = javascriptInterface();
		android.playSound(sound.group(1));
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(android._mediaPlayer).getState());
	}
}
