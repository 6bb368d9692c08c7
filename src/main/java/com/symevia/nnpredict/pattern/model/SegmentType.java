/*
 * Kinds a Segment or Term can take; Segment defaults to T_PAT.
 */
package com.symevia.nnpredict.pattern.model;

public enum SegmentType {
	T_PAT,
	T_FUNC,
	T_IGN,
	T_FIX,
	T_WILDC,
	T_POSTAG,
	T_NER
}
