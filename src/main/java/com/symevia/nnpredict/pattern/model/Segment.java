/*
 * Holds one pattern segment; all string fields start empty and type starts as T_PAT, so a fresh
 * instance prints "<T_PAT::>".
 */
package com.symevia.nnpredict.pattern.model;

/**
 * The Pattern Segment
 *
 */
public class Segment {
	public SegmentType type;
	
	public String text;
	
	public String tag;

	public String value;
	
	public boolean optional = false;
	
	public int index = 0;
	
	public String attribute;
	public String key;

	public Segment() {
		this.attribute = "";
		this.key = "";
		this.text = "";
		this.tag = "";
		this.value = "";
		this.type = SegmentType.T_PAT;
	}
	
	public String toString() {
		return "<" + this.type.toString() + ":" + this.text + ":" + this.tag + ">";
	}
}
