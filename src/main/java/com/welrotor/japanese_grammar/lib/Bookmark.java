/*
 * Keeps bookmark strings in the activity's private preferences under one key. On Honeycomb and
 * later they are stored as a string set, and on older devices as one comma-joined string.
 * contains, toggle and getList all branch on the same SDK check, so each device reads the form it
 * wrote. getList returns comma-joined text in both cases.
 */
package com.welrotor.japanese_grammar.lib;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.HashSet;
import java.util.Set;

public class Bookmark {

	public static final String BOOKMARKS = "bookmarks";
	
	public static boolean contains(Activity activity, String bookmark){
		SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			// Null until the first bookmark is saved.
			Set<String> set = prefs.getStringSet(BOOKMARKS, null);
			if(set != null && set.contains(bookmark)){
				return true;
			}
		} else {
			String bookmarkList = prefs.getString(BOOKMARKS, null);
			// Only a whole entry between commas counts, so "1" is not found in "10".
			if(bookmarkList != null && ("," + bookmarkList + ",").indexOf("," + bookmark + ",") > -1){
				return true;
			}
		}
		return false;
	}
	
	public static void toggle(Activity activity, String bookmark){
		SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			Set<String> set = prefs.getStringSet(BOOKMARKS, null);
			if(set == null) {
				set = new HashSet<String>();
			} else {
				//The stored set must not be modified in place
				set = new HashSet<String>(set);
			}
			if(set.contains(bookmark)){
				set.remove(bookmark);
			} else {
				set.add(bookmark);				
			}
			SharedPreferences.Editor editor = prefs.edit();
			editor.putStringSet(BOOKMARKS, set);
			// commit writes synchronously before returning.
			editor.commit();
		} else {
			String bookmarkList = prefs.getString(BOOKMARKS, null);
			if(bookmarkList != null){
				// Example of removing 10 from "3,10,30": the list is padded to ",3,10,30,",
				// replaced to ",3,30,", then trimmed to "3,30".
				if(Bookmark.contains(activity, bookmark)){
					// Only the whole entry goes, with one of its commas; other entries stay as they are.
					bookmarkList = ("," + bookmarkList + ",").replace("," + bookmark + ",", ",").replaceAll("^,|,$", "");
				} else {
					// Adding appends a comma and the entry, for example "3" becomes "3,10".
					bookmarkList = bookmarkList.concat("," + bookmark);
				}
			} else {
				// The first entry is stored bare, with no comma.
				bookmarkList = bookmark;
			}
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(BOOKMARKS, bookmarkList);
			editor.commit();
		}
	}
	
	public static String getList(Activity activity){
		SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			// Returns null when no set is stored or the set is empty.
			return Util.joinString(prefs.getStringSet(BOOKMARKS, null));
		} else {
			return prefs.getString(BOOKMARKS, null);
		}
	}

}
