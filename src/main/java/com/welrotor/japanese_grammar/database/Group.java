/*
 * Names the groups table and its name column, with the row id column inherited from BaseColumns.
 */
package com.welrotor.japanese_grammar.database;

import android.provider.BaseColumns;

public class Group {

	public Group() {}

	public static abstract class Contract implements BaseColumns {
		public static final String TABLE_NAME = "groups";
		public static final String NAME = "name";
	}
	
}
