package com.symevia.nnpredict.pattern.model;

import com.symevia.nnpredict.rule.RuleLoader;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * sentence model
 *
 */
public class Sentence {
	// the original text
	public String text;
	
	// the current position in the text, start from 0
	public int pos;
	
	// the segments of the sentence
	public List<Segment> segments;
	
	public LinkedList<Segment> queue;
	
	// the pattern rules
	public List<PatternRule> patterns;

	public boolean finished;
	
	/**
	 * segments is left null and must be assigned before segmentAt or groupAt is used.
	 */
	public Sentence() {
		this.queue = new LinkedList<Segment>();
		this.patterns = new ArrayList<PatternRule>();
		finished = false;
	}
	 
	/**
	 * Returns the segment whose start offset, the sum of earlier text lengths, equals position.
	 * Returns null if position falls inside a segment or past the end, e.g. with "ab","c",
	 * positions 0 and 2 hit and 1 gives null.
	 */
	public Segment segmentAt(int position) {
		int count = 0;
		for(int i=0;i<this.segments.size();i++) {
			if(position==count) {
				return this.segments.get(i);
			}
			if(position<count) {
				return null;
			}
			count += this.segments.get(i).text.length();
		}
		return null;
	}
	
	/**
	 * Returns the begin segment starting exactly at position plus the directly following segments
	 * whose key is insidePrefix with the same tag. Returns null when no begin segment starts
	 * there.
	 */
	public List<Segment> groupAt(int position) {
		int count = 0;
		List<Segment> group = new ArrayList<Segment>();
		for(int i=0;i<this.segments.size();i++) {
			// 1. if position equal, and match the begin segment, continue to match INSIDE segments
			if(position==count && this.segments.get(i).key.startsWith(RuleLoader.beginPrefix)) {
				group.add(this.segments.get(i));
				String ngramTag = this.segments.get(i).key.substring(RuleLoader.beginPrefix.length());
				if(i+1==this.segments.size()) {
					return group;
				}
				for(int j=i+1;j<this.segments.size();j++) {
					String newTag = this.segments.get(j).key;
					if(newTag.equals(RuleLoader.insidePrefix+ngramTag)) {
						group.add(this.segments.get(j));
					}else {
						break;
					}
				}
				// return the begin segment with its inside segments
				if(group.size()>0) {
					return group;
				}
			// 2. if position is already passed, just return null
			}else if(position<count) {
				return null;
			}
			count += this.segments.get(i).text.length();
		}
		return null;
	}
}
