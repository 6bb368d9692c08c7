/*
 * Word term carrying a type, text, optional tag and a ContactDictionary of features. A T_FIX term
 * registers its own text as a feature key with an empty value when built, and setFeatures replaces
 * the whole dictionary, dropping that entry. getFeaturePairs turns the entries that find(key)
 * yields into a new list of android Pair objects.
 */
package com.symevia.nnpredict.pattern.model;

import android.util.Pair;

import com.symevia.nnpredict.core.nlp.dict.ContactDictionary;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * word term model
 *
 */
public class Term {
	public SegmentType type;
	
	public String text;
	
	public String tag;
	
	private ContactDictionary<String> features = new ContactDictionary<String>();
	
	public void setFeatures(ContactDictionary<String> features) {
		this.features = features;
	}
	
	public String getTag() {
		return tag;
	}

	
	/**
	 * This form leaves tag null.
	 */
	public Term(String text, SegmentType type) {
		this.text = text;
		this.type = type;
		if(this.type==SegmentType.T_FIX) {
			this.features.put(text, "");
		}
	}
	
	public Term(String text, String tag, SegmentType type) {
		this.text = text;
		this.tag = tag;
		this.type = type;
		if(this.type==SegmentType.T_FIX) {
			this.features.put(text, "");
		}
	}
	
	public void addFeature(String key, String value) {
		this.features.put(key, value);
	}
	
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append(text);
		return buf.toString();
	}

	public List<Pair<String,String>> getFeaturePairs(String key) {
		List<Pair<String,String>> fs = new ArrayList<Pair<String,String>>();
		for(Map.Entry<String,String> val : this.features.find(key)) {
			Pair<String, String> p = new Pair<String, String>(val.getKey(),val.getValue());
			fs.add(p);
		}
		return fs;
	}
}
