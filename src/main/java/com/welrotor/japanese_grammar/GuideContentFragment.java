/*
 * Hosts guide content in a web view, restores its zoom and theme from the activity's preferences,
 * and starts a loader when an item id argument is present. Subclasses fill in the loader callbacks
 * and the loadExtraView, doExtraSetup and wrapContent hooks. The theme toggle saves the choice,
 * adds or removes a 'dark' class on the page body through JavaScript, and asks the launcher's
 * navigation fragment to reapply its theme. A view-tree scroll listener records the vertical
 * offset. onPause saves that offset per content id in a separate preference file, and
 * retrieveScrollPos reads it back.
 */
package com.welrotor.japanese_grammar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.welrotor.japanese_grammar.view.CustomWebView;

public class GuideContentFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
    
	public static final String ARG_ITEM_ID = "item_id";
	
	public static final String THEME_PREF = "theme_pref";
	public static final String ZOOM_LEVEL = "zoom_level";
	/**
	 * Used as a prefix: the content id is appended, so each page keeps its own entry, e.g.
	 * "scroll_pos12".
	 */
	public static final String SCROLL_POS = "scroll_pos";
	
	/**
	 * Loader id passed to initLoader; the base onCreateLoader returns null, so subclasses provide
	 * the real loader.
	 */
	private static final int GUIDE_CONTENT_ID = 100;
	
	protected String _contentId;
	protected ToggleButton _toggle;
	protected int _zoomLevel;
	protected CustomWebView _webview;
	protected ProgressBar _progress;
	/**
	 * Last vertical offset seen by the scroll listener; 0 means the page is at its top.
	 */
	private int scrollPos;
	private ViewTreeObserver.OnScrollChangedListener _scrollListener;
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Default zoom follows the display's scaled density
    	DisplayMetrics metrics=new DisplayMetrics();
    	getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
    	// Without a stored value the default is a percentage, e.g. scaledDensity 2.0 gives 200,
    	// later passed to setInitialScale.
    	_zoomLevel=getActivity().getPreferences(Context.MODE_PRIVATE).getInt(ZOOM_LEVEL, (int)(metrics.scaledDensity * 100));
        
		if (getArguments().containsKey(ARG_ITEM_ID)) {
			_contentId = getArguments().getString(ARG_ITEM_ID);
			// An id key that is present but null becomes "0", so the scroll key and the loader
			// still have a string id.
			if(_contentId==null) _contentId="0";			
			getLoaderManager().initLoader(GUIDE_CONTENT_ID, null, this);
		}
	}
	
    @Override
	@SuppressLint({"SetJavaScriptEnabled", "NewApi"}) 
	public View onCreateView(LayoutInflater inflater, ViewGroup container, 
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_chapter, container, false);
		
		FrameLayout layout = rootView.findViewById(R.id.layout);
        _progress = rootView.findViewById(R.id.progress);
        _toggle = rootView.findViewById(R.id.themeToggle);
        _webview = rootView.findViewById(R.id.chapter_detail);
        
    	// Runs after the standard views are found but before theme and web settings are applied,
    	// so a subclass can add views from the same root.
    	loadExtraView(rootView);
	    
        if(isDarkTheme()){
        	// Passing the layout also paints its background; the toggle listener passes null, so
        	// only the page's body class changes there.
        	switchToDarkTheme(layout);
        	// The toggle is checked before its listener is attached, so this initial state neither
        	// writes the preference nor calls the navigation fragment.
        	_toggle.setChecked(true);
        }
		
        _toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				storeTheme(isChecked);
				// These JavaScript calls rely on a $ function in the loaded page and only affect a
				// page that is already loaded.
				if(isChecked)  switchToDarkTheme(null);
				else  switchToLightTheme(null);
				((LauncherActivity)getActivity())._navigationFragment.applyTheme();
			}
        });
        
    	WebSettings settings = _webview.getSettings();
		settings.setBuiltInZoomControls(true);
		settings.setSupportZoom(true);
		// Pinch zoom stays enabled while the on-screen zoom buttons are hidden; that setter exists
		// only from API 11.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) settings.setDisplayZoomControls(false);
		settings.setJavaScriptEnabled(true);
		// Alpha 1 out of 255 leaves the web view almost transparent, so the layout's light or dark
		// background shows through.
		_webview.setBackgroundColor(Color.argb(1,0,0,0));
		_webview.setInitialScale(_zoomLevel);
		_webview.setSoundEffectsEnabled(false);
		
		doExtraSetup();
        
    	_scrollListener = new ViewTreeObserver.OnScrollChangedListener(){
    		@Override
    		public void onScrollChanged(){
    			// Cached on every scroll so onPause can save it without reading the view.
    			scrollPos=_webview.getScrollY();
    		}
    	};
    	_webview.getViewTreeObserver().addOnScrollChangedListener(_scrollListener);

		return rootView;
	}
    
    protected void loadExtraView(View rootView){
    	//To be overridden.
    }

    @Override
    public void onDestroyView() {
    	// The listener sits on the window's observer, which outlives this view.
    	_webview.getViewTreeObserver().removeOnScrollChangedListener(_scrollListener);
    	super.onDestroyView();
    }

    @Override
	public void onDetach() {
    	// getScale gives a factor, e.g. 1.5, which storeZoomLevel keeps as 150.
    	storeZoomLevel(_webview.getScale());
		super.onDetach();
	}
    
    
    @Override
    public void onPause() {
        // A position of 0 is not written, so any position saved earlier for this id is kept.
        if (scrollPos > 0){
            storeScrollPos();
        }
        super.onPause();
    }
    
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    	return null; //To be overridden.
    }
    
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor){
    	//To be overridden.
    }
	
	public void onLoaderReset(Loader<Cursor> loader) {
		//To be overridden.
	}
	
	protected boolean isDarkTheme(){
		return getActivity().getPreferences(Context.MODE_PRIVATE).getBoolean(THEME_PREF,false);
	}
	
	protected String getThemeString(){
		// Gives subclasses an attribute to insert into generated HTML, so a page opens already
		// themed instead of waiting for the JavaScript toggle.
		return (isDarkTheme())? " class='dark'" : "";
	}
	
	protected void switchToDarkTheme(FrameLayout layout){
		if(layout!=null){
        	layout.setBackgroundResource(android.R.color.background_dark);
		}
		_webview.loadUrl("javascript:$('body').addClass('dark')");
	}
	
	protected void switchToLightTheme(FrameLayout layout){
		if(layout!=null){
        	layout.setBackgroundResource(android.R.color.background_light);
		}
		_webview.loadUrl("javascript:$('body').removeClass('dark')");
	}
	
    protected void storeZoomLevel(float zoom){
    	// The cast truncates, e.g. 1.557 becomes 155.
    	_zoomLevel=(int)(zoom*100);
    	SharedPreferences settings=getActivity().getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(ZOOM_LEVEL, _zoomLevel);
		editor.commit();
    }
    
    protected void storeTheme(boolean value){
	    SharedPreferences settings=getActivity().getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(THEME_PREF, value);
		editor.commit();
    }

	protected void storeScrollPos() {
		// Scroll positions go to the "scrollPrefs" file through the context, not to the activity's
		// preferences used for theme and zoom.
		SharedPreferences settings = getContext().getSharedPreferences("scrollPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(SCROLL_POS + _contentId, scrollPos);
		editor.apply();
	}

	protected void retrieveScrollPos(WebView view) {
		// getContext is null once the fragment is detached, and then nothing is restored.
		if(getContext() != null) {
			SharedPreferences settings = getContext().getSharedPreferences("scrollPrefs", Context.MODE_PRIVATE);
			// The default of -1 together with the pos > 0 test leaves the view unscrolled when
			// nothing or 0 was saved.
			int pos = settings.getInt(SCROLL_POS + _contentId, -1);
			if (pos > 0) {
				view.scrollTo(0, pos);
			}
		}
	}
	
    protected void doExtraSetup(){
    	//To be overridden by subclasses
    }

	/**
	 * The base returns an empty string.
	 */
	protected String wrapContent(String content) {
		//To be overridden by subclasses
    	return "";
	}
}
