/*
 * Shows one exercise page: a CursorLoader fetches the exercise row by content id, and its HTML is
 * wrapped with the shared scripts plus the exercise script and stylesheet, then loaded into the
 * inherited web view. Page script calls pageLoaded on the object registered as Android, which
 * hides the progress view and shows the toggle and the web view.
 */
package com.welrotor.japanese_grammar;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;

import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.welrotor.japanese_grammar.contentprovider.ExerciseProvider;

public class ExerciseFragment extends GuideContentFragment {
    @Override
    protected void doExtraSetup() {
        // The page's script reaches pageLoaded through the name Android; no link handler or sound
        // playback is set up here.
        this._webview.addJavascriptInterface(new WebViewInterface(), "Android");
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String[] projection = {"_id", "content"};
        // The exercise id is appended as a path segment, so an id of 3 queries CONTENT_URI/3.
        Uri contentUri = Uri.parse(ExerciseProvider.CONTENT_URI + "/" + this._contentId);
        return new CursorLoader(getActivity(), contentUri, projection, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // A null or empty cursor loads nothing, and only the first row's content is used.
        if (data != null && data.getCount() > 0) {
            data.moveToFirst();
            String content = data.getString(data.getColumnIndex("content"));
            this._webview.loadDataWithBaseURL("file:///android_asset/", wrapContent(content), "text/html", "UTF-8", null);
        }
    }

    @Override
    protected String wrapContent(String content) {
        // exercises.css is linked after styles.css, so its rules win over shared rules of equal
        // specificity.
        return "<html><head><meta http-equiv='Content-Type' content='text/html; charset=utf-8'><script type='text/javascript' src='scripts/jquery.js'></script><script type='text/javascript' src='scripts/script.js'></script><script type='text/javascript' src='scripts/exercises.js'></script><link href='scripts/styles.css' type='text/css' rel='stylesheet' /><link href='scripts/exercises.css' type='text/css' rel='stylesheet' /></head><body" + getThemeString() + ">" + content + "</body></html>";
    }

    public class WebViewInterface {
        @JavascriptInterface
        public void pageLoaded() {
            // Called off the UI thread, so visibility changes are posted to it.
            // A page that finishes loading after the fragment was detached has no screen to update.
            Activity activity = ExerciseFragment.this.getActivity();
            if (activity == null) {
                return;
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ExerciseFragment.this._progress.setVisibility(View.GONE);
                    ExerciseFragment.this._toggle.setVisibility(View.VISIBLE);
                    ExerciseFragment.this._webview.setVisibility(View.VISIBLE);
                }
            });
        }
    }
}
