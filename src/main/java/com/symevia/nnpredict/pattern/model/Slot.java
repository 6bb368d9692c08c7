/*
 * Pairs a Term with a slot label, which is empty by default. getValue returns the term text for
 * every kind except T_IGN and T_FIX, which give an empty string.
 */
package com.symevia.nnpredict.pattern.model;

/**
 * a term with its slot label
 *
 */
public class Slot {
	
	public Term term;
	
	public String label;
	
	public Slot(String text, SegmentType type) {
		this.term = new Term(text,type);
		this.label = "";
	}
	
	public Slot(Term t, String label) {
		this.term = t;
		this.label = label;
	}
	
	public String getValue() {
		if(this.term.type==SegmentType.T_FUNC || 
				this.term.type==SegmentType.T_WILDC || 
				this.term.type==SegmentType.T_PAT ||
				this.term.type==SegmentType.T_POSTAG ||
				this.term.type==SegmentType.T_NER) {
			return this.term.text;
		}
		return "";
	}

	public String toString() {
		return this.term.text + ":" + this.label;
	}
}
