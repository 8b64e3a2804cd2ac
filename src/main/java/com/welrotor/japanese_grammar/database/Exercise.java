/*
 * Names the exercises table and its content column, with the row id column inherited from
 * BaseColumns.
 */
package com.welrotor.japanese_grammar.database;

import android.provider.BaseColumns;

public class Exercise {

	public Exercise() {}

	public static abstract class Contract implements BaseColumns {
		public static final String TABLE_NAME = "exercises";
		public static final String CONTENT = "content";
	}
	
}
