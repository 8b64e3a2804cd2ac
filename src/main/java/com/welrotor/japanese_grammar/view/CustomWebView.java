/*
 * Extends WebView to tell a listener when content loaded through loadDataWithBaseURL has been laid
 * out. That call sets a loading flag. Later redraw requests through invalidate check that the
 * content has height and that progress has reached 100. Once both hold, the flag is cleared so the
 * listener fires once per load, and the callback is posted to run 200 ms later.
 */
package com.welrotor.japanese_grammar.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class CustomWebView extends WebView {

	public static interface OnLoadFinishListener {
		void onLoadDataFinish(WebView wv);
	}
	
	private boolean loading;
	private OnLoadFinishListener onLoadFinishListener;
	
	public CustomWebView(Context context, AttributeSet attrs, int defStyle, boolean privateBrowsing) {
		super(context, attrs, defStyle, privateBrowsing);
	}

	public CustomWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CustomWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomWebView(Context context) {
		super(context);
	}
	
	@Override
	public void invalidate(){
		super.invalidate();
		// An early redraw before layout fails this check and leaves the flag set for a later
		// redraw.
		if(loading && this.getContentHeight() > 0 && this.getProgress() == 100){
			this.loading = false;
			this.postDelayed(new Runnable() {			
				@Override
				public void run() {
					// The listener is read when the callback runs, so one set during the delay
					// still receives it; if none is set, nothing happens.
					if(CustomWebView.this.onLoadFinishListener != null){
						CustomWebView.this.onLoadFinishListener.onLoadDataFinish(CustomWebView.this);
					}
				}
			}, 200);
		}
	}
	
	@Override
	public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {		
		super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
		// Set after the call, so each new load re-arms the one-time notification.
		this.loading = true;
	}
	
	public void setOnLoadFinishListener(OnLoadFinishListener listener){
		this.onLoadFinishListener = listener;
	}
	
}
