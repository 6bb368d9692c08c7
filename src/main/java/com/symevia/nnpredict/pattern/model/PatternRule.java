/*
 * Binds a PatternDef to a weight, an id and a segment list. Instances compare only by the
 * template's priority, so sorting puts lower priorities first and ties compare equal.
 */
package com.symevia.nnpredict.pattern.model;

import java.util.ArrayList;
import java.util.List;

public class PatternRule implements Comparable{
	
	// the pattern definition
	public PatternDef template;

	public float weight;

	public String patId;

	public List<Segment> segments = new ArrayList<Segment>();

	public PatternRule() {
		this.patId = "";
	}

	public String toString() {
		StringBuilder buf = new StringBuilder();
		buf.append("pattern=[");
		buf.append(this.template);
		buf.append("]");
		buf.append(" patID=[");
		buf.append(this.patId);
		buf.append("]");
		return buf.toString();
	}
	
	/**
	 * Both rules need a non-null template; compareTo casts its argument, so a non-PatternRule
	 * throws ClassCastException.
	 */
	public int compareByPriority(PatternRule patternRule) {
		if(this.template.priority> patternRule.template.priority) {
			return 1;
		}else if(this.template.priority< patternRule.template.priority){
			return -1;
		}
		return 0;
	}

	@Override
	public int compareTo(Object object) {
		PatternRule patternRule = (PatternRule)object;
		return this.compareByPriority(patternRule);
	}
}
