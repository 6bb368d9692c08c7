package com.symevia.nnpredict.pattern.model;

/**
 * The pattern definition
 */
public class PatternDef {
	// the text of pattern
	public String text;
	
	public String label;
	
	// used to order pattern rules
	public int priority;

	public String[] elements;
	
	/**
	 * The pattern text alone is the string form, and PatternRule.toString prints it too.
	 */
	public String toString() {
		return text;
	}
}
