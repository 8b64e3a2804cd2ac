/*
 * Main screen that shows a navigation list, either in a drawer or beside the content when no
 * drawer layout exists, and swaps the content area between about, chapter and exercise fragments.
 * It tracks the kind and id of the active page, plus a stack of opened chapter ids that it
 * compares with the fragment back stack, so that Back re-selects the matching list row and title.
 * Menu items are shown according to page kind and drawer state. Previous and next move along the
 * cursor behind the list. Only the page kind and id survive recreation, and a restore reopens a
 * chapter or the about page.
 */
package com.welrotor.japanese_grammar;

import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.core.view.MenuItemCompat;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;

import com.welrotor.japanese_grammar.lib.Bookmark;
import com.welrotor.japanese_grammar.view.SplitView;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class LauncherActivity extends AppCompatActivity implements NavigationFragment.Callbacks {

	private static final String ACTIVE_PAGE = "active_page";
	private static final String ACTIVE_PAGE_ID = "active_page_id";
	/**
	 * Page kinds held in _activePage and saved in onSaveInstanceState.
	 */
	private static final int PAGE_ABOUT = 0;
	private static final int PAGE_CHAPTER = 1;
	private static final int PAGE_EXERCISE = 2;

	public NavigationFragment _navigationFragment;
	private SearchView _searchView;
	private SplitView _splitView;
	private DrawerLayout _drawerLayout;
	private LinearLayout _navigation;
	private ListView _navigationList;
	private ActionBarDrawerToggle _drawerToggle;
	private CharSequence _drawerTitle;
	private CharSequence _title;
	private Menu _optionMenu;
	private boolean _twoPane;
	private boolean _holdMenuOpen;
	private int _activePage;
	private String _activePageId;
	/**
	 * Chapter ids in the order openPageWithId opened them; exercise and about pages push nothing.
	 */
	private ArrayList<String> _pageIdStack;
	/**
	 * Stack size at the previous back-stack change; a size not larger than this means the change
	 * was a pop.
	 */
	private int _pageIdStackPrevSize;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_launcher);
        init(savedInstanceState);
	}

	public void init(Bundle savedInstanceState){
		_pageIdStack = new ArrayList<String>();
		_pageIdStackPrevSize = 0;
		_drawerLayout = findViewById(R.id.drawer_layout);
		_splitView = findViewById(R.id.split_view);
		_navigationList = findViewById(R.id.navigation_list);
		// A layout without drawer_layout is the two-pane variant.
		_twoPane = _drawerLayout == null;
		_title = _drawerTitle = getTitle();

		// Set up the drawer.
		NavigationFragment listFragment =
				(NavigationFragment)getSupportFragmentManager().findFragmentById(R.id.navigation);
		// Keeps the chosen row checked, which previous and next read back through
		// getCheckedItemPosition.
		listFragment.setActivateOnItemClick(true);
		_navigationFragment = listFragment;

		getSupportFragmentManager().addOnBackStackChangedListener(
				new FragmentManager.OnBackStackChangedListener() {
					@Override
					public void onBackStackChanged() {
						int currPageIdStackSize = _pageIdStack.size();
						// Opening chapters A then B gives [A, B], and each commit's callback sees
						// a larger size, so nothing is popped. Back then fires with prev 2 and
						// current 2: B is removed and A's row and title are restored.
						if(_pageIdStackPrevSize >= currPageIdStackSize) {
							if (currPageIdStackSize > 1) {
								_pageIdStack.remove(currPageIdStackSize - 1);
								currPageIdStackSize = currPageIdStackSize - 1;
								String targetPageId = _pageIdStack.get(currPageIdStackSize - 1);
								SimpleCursorAdapter adapter = (SimpleCursorAdapter) _navigationList.getAdapter();
								Cursor cursor = adapter.getCursor();
								cursor.moveToFirst();
								int i = 0;
								// Linear scan of the _id column, where i counts rows and so equals
								// the list position.
								while (!cursor.isAfterLast() && !targetPageId.equals(cursor.getString(cursor.getColumnIndex("_id")))) {
									i++;
									cursor.moveToNext();
								}
								// If the id is not in the current cursor, the title and checked
								// row stay as they were.
								if (!cursor.isAfterLast()) {
									_activePageId = targetPageId;
									_title = cursor.getString(cursor.getColumnIndex("subtitle"));
									getSupportActionBar().setTitle(_title);
									_navigationList.setItemChecked(i, true);
									_navigationList.smoothScrollToPosition(i);
									updateMenuVisibility(_optionMenu);
								}
							} else {
								// Popping the last chapter leaves only the about page underneath,
								// so all chapter state is reset and the checked row is cleared.
								_pageIdStack.clear();
								currPageIdStackSize = 0;
								_activePage = PAGE_ABOUT;
								_activePageId = null;
								_title = getResources().getString(R.string.app_name);
								getSupportActionBar().setTitle(_title);
								_navigationList.setItemChecked(_navigationList.getCheckedItemPosition(), false);
								_navigationList.smoothScrollToPosition(0);
							}
						}
						// Recorded after pushes as well as pops.
						_pageIdStackPrevSize = currPageIdStackSize;
					}
				});

		if (!_twoPane) {
			_navigation = findViewById(R.id.navigation);
			_drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
			_drawerToggle = new ActionBarDrawerToggle(this, _drawerLayout, R.string.drawer_open, R.string.drawer_close) {

				// Invalidating the menu makes onPrepareOptionsMenu run updateMenuVisibility with
				// the drawer now closed.
				public void onDrawerClosed(View view) {
					getSupportActionBar().setTitle(_title);
					getSupportActionBar().setHomeAsUpIndicator(
							ContextCompat.getDrawable(LauncherActivity.this, R.drawable.ic_drawer));
					supportInvalidateOptionsMenu();
				}

				public void onDrawerOpened(View drawerView) {
					getSupportActionBar().setTitle(_drawerTitle);
					getSupportActionBar().setHomeAsUpIndicator(null);
					// Stops the next updateMenuVisibility call, triggered by the invalidation
					// below, from closing the drawer that just opened.
					setHoldMenuOpen(true);
					supportInvalidateOptionsMenu();
				}
			};

			_drawerLayout.addDrawerListener(_drawerToggle);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
			getSupportActionBar().setHomeAsUpIndicator(
					ContextCompat.getDrawable(LauncherActivity.this, R.drawable.ic_drawer));
		}

		getOverflowMenu();
		checkSavedState(savedInstanceState);
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
	    super.onPostCreate(savedInstanceState);
	    if(savedInstanceState!=null&&!_twoPane) _drawerToggle.syncState();	 
	}
	
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putInt(ACTIVE_PAGE, _activePage);
		// An exercise keeps its chapter's id, so the chapter is what a restore reopens.
		if(_activePage != PAGE_ABOUT)
			savedInstanceState.putString(ACTIVE_PAGE_ID, _activePageId);
        super.onSaveInstanceState(savedInstanceState);
    }
    
    private void checkSavedState(Bundle savedInstanceState){
    	// The default 0 equals PAGE_ABOUT, so a first launch opens the about page.
    	if(savedInstanceState!=null&&savedInstanceState.getInt(ACTIVE_PAGE, 0) != PAGE_ABOUT){
    		openPageWithId(savedInstanceState.getString(ACTIVE_PAGE_ID));
    	} else {
    		openAbout();
    	}
    }

	@Override
	public void onItemSelected(int id) {
		openPageAt(id);
	}

	public void onLoadFinished() {
		updateMenuVisibility(_optionMenu);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		final MenuItem searchItem = menu.findItem(R.id.action_search);
		_searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
		_searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				// In two-pane mode typing reveals the primary pane, so the filtered list is
				// visible.
				if (_twoPane)
					_splitView.showPrimaryContentIfHidden();
				_navigationFragment.onSearch(newText);
				return true;
			}
		});
		_searchView.setOnCloseListener(new SearchView.OnCloseListener() {
			@Override
			public boolean onClose() {
				// Clearing the query with submit set changes the text, so onQueryTextChange passes
				// empty text to the navigation search.
				_searchView.setQuery(null, true);
				return true;
			}
		});
		// Kept so page changes can update items outside onPrepareOptionsMenu; until this runs it
		// is null, hence the check in updateMenuVisibility.
		_optionMenu = menu;
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		updateMenuVisibility(menu);
		return super.onPrepareOptionsMenu(menu);
	}
	
	private void updateMenuVisibility(Menu menu) {
		if(menu != null) {
			// Only chapter pages get previous, next, bookmark and about; exercise and about pages
			// hide them.
			boolean showChapterActions = _activePage == PAGE_CHAPTER;
			MenuItem bookmarkMenu = menu.findItem(R.id.action_bookmark);
			if (!_twoPane) {
				// While the drawer is open, only search is shown.
				boolean navOn = _drawerLayout.isDrawerOpen(_navigation);
				menu.findItem(R.id.action_search).setVisible(navOn);
				menu.findItem(R.id.action_previous).setVisible(!navOn && showChapterActions);
				menu.findItem(R.id.action_next).setVisible(!navOn && showChapterActions);
				bookmarkMenu.setVisible(!navOn && showChapterActions);
				menu.findItem(R.id.action_about).setVisible(!navOn && showChapterActions);
			} else {
				menu.findItem(R.id.action_previous).setVisible(showChapterActions);
				menu.findItem(R.id.action_next).setVisible(showChapterActions);
				bookmarkMenu.setVisible(showChapterActions);
				menu.findItem(R.id.action_about).setVisible(showChapterActions);
			}
			// The star icon reflects whether the current _activePageId is bookmarked.
			if(bookmarkMenu.isVisible()) {
				if(Bookmark.contains(this, _activePageId)) {
					bookmarkMenu.setIcon(android.R.drawable.star_on);
				} else {
					bookmarkMenu.setIcon(android.R.drawable.star_off);
				}
			}
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		// Every call closes the drawer unless the hold flag is set, and the flag is cleared right
		// after, so a hold covers a single call.
		if(!_twoPane & !_holdMenuOpen)
			_drawerLayout.closeDrawer(_navigation);
		setHoldMenuOpen(false);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig){
	    super.onConfigurationChanged(newConfig);
	    if(!_twoPane) _drawerToggle.onConfigurationChanged(newConfig);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// In drawer mode the toggle sees each item first, and an item it consumes goes no further.
		if (!_twoPane && _drawerToggle.onOptionsItemSelected(item)) {
			return true;
		} else {
			switch(item.getItemId()){
				case android.R.id.home:
					// An exercise keeps its chapter's id in _activePageId, so Home returns to that
					// chapter.
					if(_activePage == PAGE_EXERCISE) {
						openPageWithId(_activePageId);
						return true;
					}
					break;
				case R.id.action_about:
					openAbout();
					return true;
				case R.id.action_bookmark:
					toggleBookmark();
					break;
				case R.id.action_next:
					openNextPage();
					break;
				case R.id.action_previous:
					openPrevPage();
					break;
			}
			return super.onOptionsItemSelected(item);
		}
	}
	
    private void getOverflowMenu() {
      try {
    	  if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
    		  ViewConfiguration config = ViewConfiguration.get(this);
    		  // Clearing this private ViewConfiguration flag makes the action bar show an overflow
    		  // button even on devices with a menu key; any failure is printed and ignored.
    		  Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
    		  if(menuKeyField != null) {
    			  menuKeyField.setAccessible(true);
    			  menuKeyField.setBoolean(config, false);
    		  }
    	  }
      } catch (Exception e) {
     e.printStackTrace();
      }
    }

	public void toggleBookmark(){
		Bookmark.toggle(this, _activePageId);
		updateMenuVisibility(_optionMenu);
		// A list that is showing bookmarks is reloaded so the toggled page appears or disappears.
		if(_navigationFragment.isOnBookmark()) {
			_navigationFragment.restartLoader();
		}
	}

	private int checkValidIndex(int index){
		// -1 means no row is checked, e.g. after Back reset the list; the active page's row is
		// then found by id, such as position 3 for the fourth row.
		if(index == -1) {
			// No checked item: look up the active page's position in the cursor
			Cursor cursor = ((SimpleCursorAdapter) _navigationList.getAdapter()).getCursor();
			cursor.moveToFirst();
			int i = 0;
			while (!cursor.isAfterLast()) {
				try {
					if (_activePageId.equals(cursor.getString(cursor.getColumnIndex("_id")))) {
						return i;
					} else {
						i++;
						cursor.moveToNext();
					}
				} catch (Exception e) {
					// Any exception during the lookup, such as a null _activePageId, leaves -1
					// unchanged.
					return index;
				}
			}
		}
		return index;
	}
	
	private void openPrevPage(){
		int index = checkValidIndex(_navigationList.getCheckedItemPosition());
		// From index 5 it tries 4, and falls back to 3 when the adapter reports 4 as disabled.
		openPageNumber(index-1, index-2);
	}

	private void openNextPage(){
		int index = checkValidIndex(_navigationList.getCheckedItemPosition());
		openPageNumber(index+1, index+2);
	}
	
	private void openPageNumber(int pageNumber, int shift){
		//Handling valid/invalid indexes
		if(_navigationList.getAdapter().isEnabled(pageNumber)){
			openPageNumber(pageNumber);
		} else {
			openPageNumber(shift);
		}
	}

	private void openPageNumber(int pageNumber){
		Cursor cursor=null;

		//Do nothing when attempting to load unavailable pages
		if(pageNumber>=0 && pageNumber<_navigationList.getCount()){
			cursor=(Cursor)_navigationList.getItemAtPosition(pageNumber);
		}
		if(cursor!=null){
			_navigationList.setItemChecked(pageNumber, true);
			_navigationList.smoothScrollToPosition(pageNumber);
			openPageAt(pageNumber);
		}
	}

	private void openPageAt(int pageNumber) {
		// The list position is also the cursor row, so its _id and, later, its subtitle come from
		// the same row.
		Cursor cursor = (Cursor)_navigationList.getItemAtPosition(pageNumber);
		String newPageId = cursor.getString(cursor.getColumnIndex("_id"));
		openPageWithId(newPageId, cursor);
	}

	private void openPageWithId(String contentId) {
		Bundle arguments = new Bundle();
		arguments.putString(ChapterFragment.ARG_ITEM_ID, contentId);
		ChapterFragment fragment = new ChapterFragment();
		fragment.setArguments(arguments);
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.content, fragment)
				.addToBackStack(null)
				.commit();
		_activePage = PAGE_CHAPTER;
		_activePageId = contentId;
		// commit runs later, so when the back-stack listener fires this id is already pushed and
		// the change counts as a push.
		_pageIdStack.add(contentId);
		updateMenuVisibility(_optionMenu);
	}

	private void openPageWithId(String contentId, Cursor cursor) {
		openPageWithId(contentId);
		_title = cursor.getString(cursor.getColumnIndex("subtitle"));
		getSupportActionBar().setTitle(_title);
	}

	public void openExerciseWithId(String exerciseId) {
		Bundle arguments = new Bundle();
		// Uses the chapter argument key, and _activePageId is left as the chapter id.
		arguments.putString(ChapterFragment.ARG_ITEM_ID, exerciseId);
		ExerciseFragment fragment = new ExerciseFragment();
		fragment.setArguments(arguments);
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.content, fragment)
				.commit();
		_activePage = PAGE_EXERCISE;
		updateMenuVisibility(_optionMenu);
	}
	
	private void openAbout(){
		AboutFragment fragment = new AboutFragment();
		getSupportFragmentManager().beginTransaction()
		.replace(R.id.content, fragment)
		.commit();
		// Neither _activePageId nor the page id stack is changed here.
		_title = getString(R.string.app_name);
		_activePage = PAGE_ABOUT;
		getSupportActionBar().setTitle(_title);
		updateMenuVisibility(_optionMenu);
	}

	public void setHoldMenuOpen(boolean hold) {
		_holdMenuOpen = hold;
	}

}
