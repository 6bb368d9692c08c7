package com.symevia.nnpredict.pattern.match;

import com.symevia.nnpredict.pattern.model.Sentence;

/**
 * Matches an entity at the sentence's current position and returns its length, or 0 when nothing
 * matches there.
 */
public interface Recognizer {
	/**
	 * core processing method, if match return matched length, if not match, return 0
	 * @param sentence the sentence, matched from its current position
	 * @param recogType the kind of entity to recognize
	 * @return the matched length, or 0
	 */
	public int match(Sentence sentence, String recogType);
}
