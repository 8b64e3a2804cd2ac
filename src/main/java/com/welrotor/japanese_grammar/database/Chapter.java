/*
 * Names the chapters table and its columns as string constants, so database code can refer to them
 * without repeating literal strings.
 */
package com.welrotor.japanese_grammar.database;

import android.provider.BaseColumns;

public class Chapter {

	public Chapter() {}
	
	/**
	 * Implementing BaseColumns adds the standard _ID and _COUNT column names beside the ones
	 * listed here.
	 */
	public static abstract class Contract implements BaseColumns {
		public static final String TABLE_NAME = "chapters";
		public static final String TITLE = "title";
		public static final String SUBTITLE = "subtitle";
		public static final String CONTENT = "content";
		public static final String WORDS = "words";
		public static final String EXERCISE_ID = "exercise_id";
		public static final String GROUP_ID = "group_id";
		public static final String GROUP_NAME = "group_name";		
	}
	
}
