package com.welrotor.japanese_grammar.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Horizontal layout of three children: the primary (navigation) pane, a handle and the content
 * pane. A tap on the handle hides or shows the primary pane.
 */
public class SplitView extends LinearLayout {

	private View _primaryContent;

	public SplitView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		_primaryContent = getChildAt(0);
		getChildAt(1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View handle) {
				_primaryContent.setVisibility(_primaryContent.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			}
		});
	}

	public void showPrimaryContentIfHidden() {
		_primaryContent.setVisibility(View.VISIBLE);
	}
}
