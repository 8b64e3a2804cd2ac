/*
 * Shows one chapter page: a CursorLoader queries the chapter provider by content id, and the row's
 * HTML is wrapped with the asset scripts and styles and loaded into the inherited web view. Page
 * script talks back through an object registered as Android. That object shows the toggle, the web
 * view and, when the row names an exercise, the exercise button once the page reports it has
 * loaded, and it plays asset sounds on request. The exercise id read from the row is shared by the
 * loader callback, the page callback and the button's click handler. Links open outside the app,
 * and the last sound player is released when the view is destroyed.
 */
package com.welrotor.japanese_grammar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.welrotor.japanese_grammar.contentprovider.ChapterProvider;
import com.welrotor.japanese_grammar.view.CustomWebView;

import java.io.IOException;

public class ChapterFragment extends GuideContentFragment implements CustomWebView.OnLoadFinishListener {
    /**
     * Made visible by pageLoaded only when the loaded row has an exercise.
     */
    private Button _exercise;
    /**
     * Null means the loaded row has no exercise; the click handler passes this value to the host
     * activity.
     */
    private String _exerciseId = null;
    /**
     * Kept so that onDestroyView can reach the sound player the page last started.
     */
    private WebViewInterface _interface;

    @Override
    protected void loadExtraView(View rootLayout) {
        this._exercise = rootLayout.findViewById(R.id.exerciseButton);
    }

    @Override
    protected void doExtraSetup() {
        // The cast requires the host activity to be a LauncherActivity, and the id is read at
        // click time, so it reflects the most recently loaded row.
        this._exercise.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((LauncherActivity) ChapterFragment.this.getActivity()).openExerciseWithId(ChapterFragment.this._exerciseId);
            }
        });
        this._interface = new WebViewInterface(getActivity());
        // Registered under the name Android, so the page's script reaches pageLoaded and playSound
        // as methods of that object.
        this._webview.addJavascriptInterface(this._interface, "Android");
        this._webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A URL containing youtube.com/watch has any /watch/ segment replaced with
                // /embed/, and every other URL passes through unchanged.
                String uri = url.contains("youtube.com/watch") ? url.replace("/watch/", "/embed/") : url;
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                ChapterFragment.this.startActivity(intent);
                // Returning true keeps the web view from navigating by itself, because every link
                // is handed to whichever app handles ACTION_VIEW.
                return true;
            }
        });
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Both exercise_id and content are read back by name in onLoadFinished.
        String[] projection = {"_id", "exercise_id", "content"};
        // Appends the chapter id as a path segment, so an id of 7 queries CONTENT_URI/7.
        Uri contentUri = Uri.parse(ChapterProvider.CONTENT_URI + "/" + this._contentId);
        return new CursorLoader(getActivity(), contentUri, projection, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // A null or empty cursor leaves the web view unloaded, and only the first row is used.
        if (data != null && data.getCount() > 0) {
            data.moveToFirst();
            String content = data.getString(data.getColumnIndex("content"));
            int exerciseIndex = data.getColumnIndex("exercise_id");
            // A SQL NULL exercise_id keeps the exercise button hidden when the page loads.
            if (data.isNull(exerciseIndex)) {
                this._exerciseId = null;
            } else {
                this._exerciseId = data.getString(exerciseIndex);
            }
            // The listener is set before loading so that the finish callback for this load is not
            // missed.
            this._webview.setOnLoadFinishListener(this);
            // The asset base URL lets the relative scripts/ paths in the wrapper resolve to files
            // under the app's assets.
            this._webview.loadDataWithBaseURL("file:///android_asset/", wrapContent(content), "text/html", "UTF-8", null);
        }
    }

    @Override
    protected String wrapContent(String content) {
        // Whatever getThemeString returns is placed directly after <body, so it must be empty or
        // start with a space for the tag to stay valid.
        return "<html><head><meta http-equiv='Content-Type' content='text/html; charset=utf-8'><script type='text/javascript' src='scripts/jquery.js'></script><script type='text/javascript' src='scripts/script.js'></script><link href='scripts/styles.css' type='text/css' rel='stylesheet' /></head><body" + getThemeString() + ">" + content + "</body></html>";
    }

    @Override
    protected void switchToDarkTheme(FrameLayout rootLayout) {
        super.switchToDarkTheme(rootLayout);
        // Swaps the button image to match the theme after the base class has restyled the rest.
        this._exercise.setBackgroundResource(R.drawable.ic_clipboard_pencil_dark);
    }

    @Override
    protected void switchToLightTheme(FrameLayout rootLayout) {
        super.switchToLightTheme(rootLayout);
        this._exercise.setBackgroundResource(R.drawable.ic_clipboard_pencil_light);
    }

    @Override
    public void onDestroyView() {
        // The page's last sound is released with the page.
        if (this._interface._mediaPlayer != null) {
            this._interface._mediaPlayer.release();
            this._interface._mediaPlayer = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onLoadDataFinish(WebView view) {
        // The scroll position is restored only while the fragment's state has not yet been saved.
        if (!isStateSaved()) {
            retrieveScrollPos(view);
        }
    }

    public class WebViewInterface {
        Context _context;
        /**
         * Holds at most one player: playSound replaces it and onDestroyView releases it.
         */
        public MediaPlayer _mediaPlayer;

        WebViewInterface(Context c) {
            this._context = c;
        }

        @JavascriptInterface
        public void pageLoaded() {
            // JavaScript interface methods run off the UI thread, so the view changes are posted
            // to it.
            // A page that finishes loading after the fragment was detached has no screen to update.
            Activity activity = ChapterFragment.this.getActivity();
            if (activity == null) {
                return;
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ChapterFragment.this._progress.setVisibility(View.GONE);
                    ChapterFragment.this._toggle.setVisibility(View.VISIBLE);
                    if (ChapterFragment.this._exerciseId != null) {
                        ChapterFragment.this._exercise.setVisibility(View.VISIBLE);
                    }
                    ChapterFragment.this._webview.setVisibility(View.VISIBLE);
                }
            });
        }

        @JavascriptInterface
        public void playSound(String filename) {
            // Stopping and releasing the previous player first means a new sound cuts off any
            // sound still playing.
            if (this._mediaPlayer != null) {
                this._mediaPlayer.stop();
                this._mediaPlayer.release();
                this._mediaPlayer = null;
            }
            this._mediaPlayer = new MediaPlayer();
            try {
                // The filename is a path relative to the app's assets folder, as the page script
                // supplies it.
                AssetFileDescriptor afd = ChapterFragment.this.getActivity().getAssets().openFd(filename);
                this._mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The descriptor may be closed once setDataSource has returned, so it is closed
                // before preparing.
                afd.close();
                // prepare blocks until the sound is ready; a failure at any step is only logged,
                // and the unstarted player stays in _mediaPlayer until it is released later.
                this._mediaPlayer.prepare();
                this._mediaPlayer.start();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
