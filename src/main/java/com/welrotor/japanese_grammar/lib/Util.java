/*
 * Joins a string set with commas in the set's iteration order, and returns null for a null or
 * empty set.
 */
package com.welrotor.japanese_grammar.lib;

import java.util.Iterator;
import java.util.Set;

public class Util {
	
	public static String joinString(Set<String> set) {
		if(set == null || set.isEmpty()){
			return null;
		}
		StringBuilder sb = new StringBuilder();
		Iterator<String> iter = set.iterator();
		while(true){
			sb.append(iter.next());
			if(!iter.hasNext()) {
				break;
			}
			sb.append(",");
		}
		return sb.toString();		
	}
	
}
