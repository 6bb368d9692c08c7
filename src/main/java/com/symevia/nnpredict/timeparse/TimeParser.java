/*
 * Finds a future time in a tokenised sentence and ties it to the nearest topic word, giving a time
 * range and a title. load must run first: from one tab-separated file it fills entries, keyed by
 * NER label, and a trie of dictionary texts. parse rebuilds the sentence and collects four things:
 * future times (marking pairs joined by a range word), NER-based value tokens, and trie matches
 * found in a six-term sliding window. It then calls pickBestSpan once per value source. Each call
 * pairs times with neighbouring values and returns the closest pair, and parse keeps one of the
 * two results and fills a TimeParseResult from the terms' timestamps.
 */
package com.symevia.nnpredict.timeparse;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.symevia.nnpredict.TrioWrap.Model.NluTerm;
import com.symevia.nnpredict.core.nlp.dict.ContactDictionary;
import com.symevia.nnpredict.time.SystemClock;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

public class TimeParser {	
	/**
	 * One dictionary row. type is the first character of column two ('1' rows go to entries and
	 * '2' rows to the trie), theme and titlePattern come from columns three and four, and priority
	 * is the parsed fifth column.
	 */
	public class ValueItem {
		public char   type;
		public String theme;
		public String titlePattern;
		public int    priority;
		
		public ValueItem(char type, String theme, String titlePattern, int priority) {
			this.type = type;
			this.theme = theme;
			this.titlePattern = titlePattern;
			this.priority = priority;
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder("ValueItem [");
			sb.append("type=");
			sb.append(this.type);
			sb.append(",theme=");
			sb.append(this.theme);
			sb.append(",titlePattern=");
			sb.append(this.titlePattern);
			sb.append(",priority=");
			sb.append(this.priority);
			sb.append("]");
			return sb.toString();
		}
	}
	
	/**
	 * A time, NER value or dictionary match, located by its term index. type is "TIME" for times,
	 * the NER label for values and "O" for dictionary matches, and entry is null for times.
	 * rangeStart and rangeEnd mark the two ends of a range joined by a range word, and sorting
	 * uses the index alone.
	 */
	private class TimeToken implements Comparable{
		public TimeToken(int index, String text, String type, 
				ValueItem entry, boolean rangeEnd) {
			this.index      = index;
			this.text       = text;
			this.type       = type;
			this.entry      = entry;
			this.rangeEnd   = rangeEnd;
			this.rangeStart = false;
		}
		
		public int                index;
		public String             text;
		public String             type;
		public ValueItem          entry;
		public boolean            rangeStart;
		public boolean            rangeEnd;
		
		public int compareByIndex(TimeToken other) {
			return (Integer.valueOf(this.index).compareTo(other.index));
		}

		@Override
		public int compareTo(Object o) {
			return compareByIndex((TimeToken)o);
		}
	}

	/**
	 * A candidate pairing of a time (startIndex, with endIndex set only for a range) with a value
	 * token. duration is the term-index gap between the value and the time end nearest it, and -1
	 * means no index.
	 */
	private class TimeSpan implements Comparable {
		public int               startIndex   = -1;
		public int               endIndex     = -1;
		public int               valueIndex   = -1;
		public int               duration     = 0;
		public String            valueType;
		public String            valueText;
		public ValueItem         entryValue;
		
		/**
		 * Sorting with this puts the smallest gap first; Collections.sort is stable, so spans that
		 * compare equal stay in the order they were built, left to right.
		 */
		public int compareSpan(TimeSpan other) {
			if (this.duration > other.duration)
				return 1; //小数字优先
			else if (this.duration < other.duration)
				return -1;
			else {
				// On equal duration a span with both start and end sorts after one without;
				// two of the same kind are equal.
				if (this.startIndex != -1 && this.endIndex != -1) {
					return (other.startIndex != -1 && other.endIndex != -1) ? 0 : 1;
				} else if (other.startIndex != -1 && other.endIndex != -1) {
					return -1;
				} else {
					return 0;
				}
			}
		}

		@Override
		public int compareTo(Object o) {
			return compareSpan((TimeSpan)o);
		}
	}
	
	/**
	 * Maps NER label to value entry, from type '1' rows. It is null until load runs, and parse
	 * reads it for every term whose label is not "O".
	 */
	public Map<String, ValueItem>         entries        = null;
	/**
	 * Dictionary texts from type '2' rows, searched by prefix in parse; null until load runs.
	 */
	public ContactDictionary<ValueItem>   trie           = null;
	
	/**
	 * Any failure is rethrown as a plain Exception holding the cause's text, and SneakyThrows lets
	 * it leave without a throws clause. This covers a file that will not open, a row that breaks
	 * parsing, or the dictionary's own load returning false. The maps are replaced before reading,
	 * so a failed load leaves them empty or partly filled.
	 */
	@SneakyThrows
	public void load(boolean bOnAsset, Context context, AssetManager assetManager, String path, 
			         String timeParseDict) {
		this.trie    = new ContactDictionary<ValueItem>();
		this.entries = new HashMap<String, ValueItem>();
		try {
			InputStream is;
			if(bOnAsset) {
				is = assetManager.open(timeParseDict);
				if(is == null) {
					throw new Exception(String.format("Asset file %s load error", timeParseDict));
				}
			} else {
				is = new FileInputStream(path + "/" + timeParseDict);
				if(is == null) {
					throw new Exception(String.format("External file %s load error", path + "/" + timeParseDict));
				}
			}
			// This stream only proves the file opens; the rows themselves are read by
			// ContactDictionary from the same asset or path.
			is.close();
			
			ContactDictionary<String> temp = new ContactDictionary<String>();
			if (!temp.load(bOnAsset, context, assetManager, path, timeParseDict)) {
				throw new Exception(String.format("Asset file %s load error", timeParseDict));
			}
			
			// Each whole tab-separated row arrives as a dictionary key; the values of temp are not
			// read.
			for (Map.Entry<String, String> item : temp.entries()) {
				String key = item.getKey();
				if(key.isEmpty()) {
			 	    continue;
			    }
			
				// The columns are text or label, type, theme, title pattern and priority. split
				// drops trailing empty strings, so a row whose last columns are empty counts as
				// short and is logged and skipped.
				String[] fields = key.split("\t");
				if(fields.length != 5) {
					Log.e("NNPredict", "column error:" + key);
				    continue;
				}
			
				// A non-numeric priority, or an empty type column (charAt(0) on an empty string),
				// throws and ends the whole load instead of skipping the row.
				int priority = Integer.valueOf(fields[4]);
				ValueItem entryValue = this.new ValueItem(fields[1].charAt(0), fields[2], 
						                                  fields[3], priority);
			    
				// Rows with any other type character are parsed but stored nowhere.
				if (fields[1].charAt(0) == '2') {//文本匹配
					this.trie.insert(fields[0], entryValue);
				} else if (fields[1].charAt(0) == '1') {//系统预置只有类别			
					this.entries.put(fields[0], entryValue);
				}
			}			
		}
		catch(Exception e) {
			throw new Exception(e.toString());
		}
	}
	
	/**
	 * Fills a title of the form prefix, full-width colon, "@@@" with the matched text, so "X：@@@"
	 * with valueText "Y" gives "X：Y". When the colon is missing, or the part split off after it is
	 * not exactly "@@@", the pattern comes back unchanged.
	 */
	private String expandTemplate(String titlePattern, String valueText) {
		if(titlePattern.indexOf("：") < 0)
			return titlePattern;
		String[] fields = titlePattern.split("：");
		if(fields.length != 2)
			return titlePattern;
		if(fields[1].equals("@@@"))
			return titlePattern.replace("@@@", valueText);
		else
			return titlePattern;
	}
	
	/**
	 * Builds candidate spans from the two token lists and returns the one with the smallest gap,
	 * or null when no case below produces a span.
	 */
	public TimeSpan pickBestSpan(List<TimeToken> timeTokens, List<TimeToken> valueTokens) {
		List<TimeToken> reductTmp = new ArrayList<TimeToken>();
		reductTmp.addAll(timeTokens);
		reductTmp.addAll(valueTokens);
		// This is a stable sort by term index, so a time and a value on the same term keep the
		// time first.
		Collections.sort(reductTmp);
		
		List<TimeToken> reducted = new ArrayList<TimeToken>();
		
		int tSize = reductTmp.size();
		// Thins each run of like tokens down to its first token and the one bordering the next run
		// (with its range partner), dropping the middle and the tail of the last run. For example,
		// V1 V2 V3 T1 T2 T3 V4 reduces to V1 V3 T1 T3 V4.
		for (int i = 0; i < tSize; ) {
			reducted.add(reductTmp.get(i));
			
			int x = i;
			if (reductTmp.get(i).type.equals("TIME")) {
				// A range start directly followed by its end is kept as a pair, and both are
				// passed over before the run scan.
				if (i + 1 < tSize && reductTmp.get(i + 1).rangeEnd
						&& reductTmp.get(i).rangeStart) {
					reducted.add(reductTmp.get(i + 1));
					i += 2;
				}
				
				int runStart = i;
				while (i < tSize && reductTmp.get(i).type.equals("TIME")) i++;
				// The run's last time is added only when the run holds more than what was already
				// added and a value follows. If that last time ends a range, its start is added
				// before it when it lies after the run's first token.
				if (i < tSize && i > runStart && (i - 1) > x) {
					if (!reductTmp.get(i - 1).rangeEnd)
						reducted.add(reductTmp.get(i - 1));
					else {
						if ((i - 2) > x && reductTmp.get(i - 2).rangeStart)
							reducted.add(reductTmp.get(i - 2));
						reducted.add(reductTmp.get(i - 1));
					}
				}
				
			} else {
				while (i < tSize && !reductTmp.get(i).type.equals("TIME")) i++;
				// The last value of the run is kept only when a time follows and the run has more
				// than one token.
				if (i < tSize && (i - 1) > x) {
					reducted.add(reductTmp.get(i - 1));
				}
			}
		}
		
		reductTmp.clear();
		
		int vSize = reducted.size();
		List<TimeSpan> spans = new ArrayList<TimeSpan>();
		// Walks the thinned list and records a span for each time that has a value beside it,
		// following the numbered cases; how far each case steps decides which token is examined
		// next. For a value at term 2 followed by a plain time at term 5 (case 3.3), startIndex is
		// 5, valueIndex is 2 and duration is 3.
		for (int i = 0; i < vSize ; ) {
			// check time type "TIME"
			if (reducted.get(i).type.equals("TIME")) {
				if (reducted.get(i).rangeStart) {
						if (i + 1 < vSize && reducted.get(i + 1).rangeEnd) {// 1.1
							// A range with no value after it makes no span here; stepping by one
							// lets the range end be examined next as a plain time.
							if ((i + 2) >= vSize || reducted.get(i + 2).type.equals("TIME")) {
								i++;
								continue;
							} else {
								TimeSpan tSpan = new TimeSpan();
								tSpan.startIndex = reducted.get(i).index;
								tSpan.endIndex = reducted.get(i + 1).index;
								tSpan.valueIndex = reducted.get(i + 2).index;
								tSpan.duration = reducted.get(i + 2).index
										- reducted.get(i + 1).index;
								tSpan.valueType = reducted.get(i + 2).type;
								tSpan.valueText = reducted.get(i + 2).text;
								tSpan.entryValue = reducted.get(i + 2).entry;
								spans.add(tSpan);
								// Stepping by two makes the value at i + 2 the next token
								// examined, so it can also pair with a time that follows it.
								i += 2;
								continue;
							}
						} else if (i + 1 < vSize && !reducted.get(i + 1).type.equals("TIME")) {// 1.2
							TimeSpan tSpan = new TimeSpan();
							tSpan.startIndex = reducted.get(i).index;
							tSpan.endIndex = -1;
							tSpan.valueIndex = reducted.get(i + 1).index;
							tSpan.duration = reducted.get(i + 1).index
									- reducted.get(i).index;
							tSpan.valueType = reducted.get(i + 1).type;
							tSpan.valueText = reducted.get(i + 1).text;
							tSpan.entryValue = reducted.get(i + 1).entry;
							spans.add(tSpan);
							i++;
							continue;
						} else if (i + 1 < vSize && reducted.get(i + 1).type.equals("TIME") && !reducted.get(i + 1).rangeEnd) {
							// 2.1
							TimeSpan tSpan = new TimeSpan();
							tSpan.startIndex = reducted.get(i).index;
							tSpan.endIndex = -1;
							tSpan.valueIndex = reducted.get(i + 1).index;
							tSpan.valueType = reducted.get(i + 1).type;
							tSpan.valueText = reducted.get(i + 1).text;
							tSpan.entryValue = reducted.get(i + 1).entry;
							tSpan.duration = reducted.get(i + 1).index
									- reducted.get(i).index;
							spans.add(tSpan);
							i++;
							continue;

						} else {
							i++;
							continue;
						}
				} else {// !reducted.get(i).rangeStart
					if (i + 1 < vSize && !reducted.get(i + 1).type.equals("TIME")) {// 2.2
						TimeSpan tSpan = new TimeSpan();
						tSpan.startIndex = reducted.get(i).index;
						tSpan.endIndex = -1;
						tSpan.valueIndex = reducted.get(i + 1).index;
						tSpan.valueType = reducted.get(i + 1).type;
						tSpan.valueText = reducted.get(i + 1).text;
						tSpan.entryValue = reducted.get(i + 1).entry;
						tSpan.duration = reducted.get(i + 1).index
								- reducted.get(i).index;
						spans.add(tSpan);
					}
					i++;
				}
			} else { // !reducted.get(i).type.equals("TIME")
				if (i + 1 < vSize && !reducted.get(i + 1).type.equals("TIME")) {
					i++;
					continue;
				} else if (i + 1 < vSize && reducted.get(i + 1).type.equals("TIME")) {
					if (reducted.get(i + 1).rangeStart) {
						if (i + 2 < vSize
								&& reducted.get(i + 2).type.equals("TIME")
								&& reducted.get(i + 2).rangeEnd) { // 3.1
							TimeSpan tSpan = new TimeSpan();
							tSpan.startIndex = reducted.get(i + 1).index;
							tSpan.endIndex = reducted.get(i + 2).index;
							tSpan.valueIndex = reducted.get(i).index;
							tSpan.valueType = reducted.get(i).type;
							tSpan.valueText = reducted.get(i).text;
							tSpan.entryValue = reducted.get(i).entry;
							// Duration runs from the value to the range start, the nearer end.
							// Stepping by one lets the range start, now at i, pair again through
							// case 1.1 with a value after the range.
							tSpan.duration = reducted.get(i + 1).index
									- reducted.get(i).index;
							spans.add(tSpan);
							i++;
							continue;
						} else if (i + 2 < vSize
								&& reducted.get(i + 2).type.equals("TIME")
								&& !reducted.get(i + 2).rangeEnd) { // 3.2
							TimeSpan tSpan = new TimeSpan();
							tSpan.startIndex = reducted.get(i + 1).index;
							tSpan.endIndex = -1;
							tSpan.valueIndex = reducted.get(i).index;
							tSpan.valueType = reducted.get(i).type;
							tSpan.valueText = reducted.get(i).text;
							tSpan.entryValue = reducted.get(i).entry;
							tSpan.duration = reducted.get(i + 1).index
									- reducted.get(i).index;
							spans.add(tSpan);
							i += 2;
							continue;
						}
						else {
							i++;
							continue;
						}
					} else { // !reducted.get(i + 1).rangeStart //3.3
						TimeSpan tSpan = new TimeSpan();
						tSpan.startIndex = reducted.get(i + 1).index;
						tSpan.endIndex = -1;
						tSpan.valueIndex = reducted.get(i).index;
						tSpan.valueType = reducted.get(i).type;
						tSpan.valueText = reducted.get(i).text;
						tSpan.entryValue = reducted.get(i).entry;
						tSpan.duration = reducted.get(i + 1).index
								- reducted.get(i).index;
						spans.add(tSpan);
						i++;
						continue;
					}

				} else { // i + 1 >= n
					i++;
					continue;
				}
			}
		}
		
		if (spans.size() < 1)
			return null;
		Collections.sort(spans);
		return spans.get(0);
	}

	/**
	 * Overwrites each term's offset field. Returns null when no term is a future non-midnight
	 * time, when neither entries nor the trie matched anything, or when neither value source
	 * yields a span.
	 */
	public TimeParseResult parse(final List<NluTerm> terms) {
		// Times at or before this instant are dropped, so the same input can parse differently as
		// the clock moves.
		long now = SystemClock.now();
		
		// Maps the position in the rebuilt sentence where each term begins (before any leading
		// space) to that term's index. It is used to tell whether a dictionary match ends on a
		// term boundary.
		Map<Integer, Integer>  offset2index = new HashMap<Integer, Integer>();
		List<TimeToken> values   = new ArrayList<TimeToken>();
		List<TimeToken> items = new ArrayList<TimeToken>();
		List<TimeToken> timeItem = new ArrayList<TimeToken>();
		
		StringBuilder query = new StringBuilder();
		for(int i = 0; i < terms.size(); ++i) {
			// Overwrites each term's offset with its start in the rebuilt sentence, after any
			// leading space; a match ending before that space ends at this term.
			offset2index.put(query.length(), i);//将整句中每个分词的起始偏移制作成hash表，后续用于词典匹配
			
			if (terms.get(i).prvSpace) query.append(" ");
			terms.get(i).offset = query.length();
			query.append(terms.get(i).word);
			
			// One term can give both a value token and a time token, because the time checks below
			// do not depend on this test.
			if(!terms.get(i).ner.equals("O")
			   && this.entries.containsKey(terms.get(i).ner)) 
			{//存在着实体
				values.add(this.new TimeToken(i,
						(terms.get(i).word),
						terms.get(i).ner,
				     	this.entries.get(terms.get(i).ner),
				     	false));
			} 
			
			// 时间
			if (!terms.get(i).ner.contains("TIME.")
			    || terms.get(i).getTimeStampLong() <= 0
			    || terms.get(i).getTimeStampLong() <= now
			    || (terms.get(i).timestamp.getHour() == 0
			        && terms.get(i).timestamp.getMinute() == 0 
			        && terms.get(i).timestamp.getSecond() == 0))
				continue;
			
			// Only terms that are labelled TIME., lie strictly in the future and are not at
			// exactly 00:00:00 reach here. A time whose timestamp text contains the previous
			// time's replaces it. Otherwise it is appended, marked as a range end when it is not
			// earlier than the previous time and a range word lies between them.
			if (timeItem.size() > 0) {
				//本时间项包含上个时间项
				if (terms.get(i).getTimeStamp()
					.contains(terms.get(timeItem.get(timeItem.size()-1).index).getTimeStamp())) 
				{
					// The containing time takes the place of the last one, range end included.
					TimeToken timeToken = this.new TimeToken(i, terms.get(i).word, "TIME", null,
							timeItem.get(timeItem.size() - 1).rangeEnd);
					timeItem.remove(timeItem.size() - 1);
					timeItem.add(timeToken);
				} 
				else 
				{
										
					// 判断两个词中间是否有-号
					boolean isRange = false;
					//最近一个时间点解析出的时间不小于上个时间点解析出来的时刻，有可能是范围
					if (terms.get(i).getTimeStampLong() >= terms.get(timeItem.get(timeItem.size() - 1).index).getTimeStampLong()) {
						// 与上个时间点之间是否存在范围连接词，并将上个时间点范围起点标志置true
						int s = timeItem.get(timeItem.size() - 1).index;
						// The scan starts at the previous time's own term, so that term's word is
						// checked too. For times at terms 3 and 5 with "至" at term 4, term 3
						// becomes a range start and term 5 a range end.
						for (int x = s; x < i; x++) {
							if (terms.get(x).word.equals("-")
							    || terms.get(x).word.equals("至")
							    || terms.get(x).word.equals("到")) {
								isRange = true;
								break;
							}
						}
						if (isRange)
							timeItem.get(timeItem.size() - 1).rangeStart = isRange;
						TimeToken timeToken = this.new TimeToken(i, terms.get(i).word, 
								                               "TIME", null, isRange);
						timeItem.add(timeToken);							
					}
					else
					{
						TimeToken timeToken = this.new TimeToken(i, (terms.get(i).word), "TIME", null, false);
						timeItem.add(timeToken);
					}						
				}			
				
			} else {
				TimeToken timeToken = this.new TimeToken(i, (terms.get(i).word), "TIME", null, false);
				timeItem.add(timeToken);
			}
			
		}
		// Adds an end-of-sentence entry, so a match that reaches the last character maps to
		// terms.size() and ends the window loop.
		offset2index.put(query.length(), terms.size());
		
		// Without a future time there is nothing to anchor to, so the dictionary scan is skipped.
		if(timeItem.size() < 1) return null;
		
		String query_str = query.toString();
		
		int i = 0;
		while(i < terms.size()) {
			//获取最大六词滑窗
			int end = i + 5;
			// The window covers terms i to i+5, clamped to the last term, and is taken as raw
			// sentence text including spaces; with 10 terms and i = 7 it spans terms 7 to 9.
			end = end < terms.size() ? end : terms.size() - 1;
			String word = query_str.substring(terms.get(i).offset, terms.get(end).offset) + terms.get(end).word;
			
			List<Map.Entry<String, ValueItem>> matches = this.trie.matchPrefixes(word);
			
			int maxLen = 0;
			int begin = i;
			// Without an accepted match the scan moves on one term; an accepted match moves i past
			// the matched terms.
			i++;//当没有找到可融合的多词词典项，则移动到下一个词
			ValueItem matchValue = null;
			String matchKey = null;
			
			for(Map.Entry<String, ValueItem> item:matches) {
				// Keys shorter than the best so far are skipped; a later key of equal length
				// replaces the earlier one.
				if(item.getKey().length() < maxLen) continue;
				
				int endPos = terms.get(begin).offset + item.getKey().length();
				// A key is accepted only if it ends exactly where a term begins or at the sentence
				// end, so matches ending mid-word are ignored. For example, a key of length 4
				// starting at offset 10 ends at 14 and counts only if a term starts at 14, and i
				// then resumes at that term.
				if(offset2index.containsKey(endPos)) {
					//非最长匹配不处理，命中的前提下选取最长匹配的词典项
					maxLen = item.getKey().length();
					matchKey = item.getKey();
					matchValue = item.getValue();
					i  = offset2index.get(endPos);
				}
			}
			
			if(matchKey != null)
				items.add(this.new TimeToken(begin, matchKey, "O", matchValue, false));
		}
		
		if(values.size() < 1 && items.size() < 1) return null;
		
		// Each value source is paired with the same time list separately.
		TimeSpan vSpan = pickBestSpan(timeItem, values);
		TimeSpan iSpan = pickBestSpan(timeItem, items);
		
		if (vSpan == null && iSpan == null)
			return null;
		
		TimeParseResult result = new TimeParseResult();
		
		// 同一主题时优先取有起止的时间段，否则取span较小者
		
		if ((vSpan != null) && (iSpan != null)) {// Both exist
			if (vSpan.entryValue.type == '3' && iSpan.entryValue.type == '3'
					&& vSpan.entryValue.theme.equals(iSpan.entryValue.theme)) {
				if (vSpan.startIndex != -1 && vSpan.endIndex != -1) {
					// startIndex and endIndex are term indices, so the millisecond and text values
					// are read back from the terms list.
					result.timeInfo                = result.new TimeInfo();
					result.timeInfo.startMillis    = terms
							.get(vSpan.startIndex).getTimeStampLong();
					result.timeInfo.startText      = terms.get(
							vSpan.startIndex).getTimeStamp();
					if (vSpan.endIndex != -1){
						result.timeInfo.endMillis = terms.get(
								vSpan.endIndex).getTimeStampLong();
						result.timeInfo.endText   = terms.get(
								vSpan.endIndex).getTimeStamp();
					}
					result.timeInfo.theme = expandTemplate(vSpan.entryValue.titlePattern,
							vSpan.valueText);
				} else if (iSpan.startIndex != -1 && iSpan.endIndex != -1) {
					result.timeInfo                = result.new TimeInfo();
					result.timeInfo.startMillis    = terms.get(
							iSpan.startIndex).getTimeStampLong();
					result.timeInfo.startText      = terms.get(
							iSpan.startIndex).getTimeStamp();
					if (iSpan.endIndex != -1) {
						result.timeInfo.endMillis = terms.get(
								iSpan.endIndex).getTimeStampLong();
						result.timeInfo.endText   = terms.get(
								iSpan.endIndex).getTimeStamp();
					}					
					result.timeInfo.theme = expandTemplate(iSpan.entryValue.titlePattern,
							iSpan.valueText);
				} else if (iSpan.duration < vSpan.duration) {
					result.timeInfo             = result.new TimeInfo();
					result.timeInfo.startMillis = terms.get(
							iSpan.startIndex).getTimeStampLong();
					result.timeInfo.startText   = terms.get(
							iSpan.startIndex).getTimeStamp();
					if (iSpan.endIndex != -1) {
						result.timeInfo.endMillis = terms.get(
								iSpan.endIndex).getTimeStampLong();
						result.timeInfo.endText   = terms.get(
								iSpan.endIndex).getTimeStamp();
					}
					result.timeInfo.theme = expandTemplate(iSpan.entryValue.titlePattern,
							iSpan.valueText);
				} else {
					result.timeInfo             = result.new TimeInfo();
					result.timeInfo.startMillis = terms.get(
							vSpan.startIndex).getTimeStampLong();
					result.timeInfo.startText   = terms.get(
							vSpan.startIndex).getTimeStamp();
					if (vSpan.endIndex != -1) {
						result.timeInfo.endMillis = terms.get(
								vSpan.endIndex).getTimeStampLong();
						result.timeInfo.endText   = terms.get(
								vSpan.endIndex).getTimeStamp();
					}
					result.timeInfo.theme = expandTemplate(vSpan.entryValue.titlePattern,
							vSpan.valueText);
				}
			} else {
				if (iSpan.duration < vSpan.duration) {
					result.timeInfo             = result.new TimeInfo();
					result.timeInfo.startMillis = terms.get(
							iSpan.startIndex).getTimeStampLong();
					result.timeInfo.startText   = terms.get(
							iSpan.startIndex).getTimeStamp();
					if (iSpan.endIndex != -1) {
						result.timeInfo.endMillis = terms.get(
								iSpan.endIndex).getTimeStampLong();
						result.timeInfo.endText   = terms.get(
								iSpan.endIndex).getTimeStamp();
					}
					result.timeInfo.theme = expandTemplate(iSpan.entryValue.titlePattern,
							iSpan.valueText);
				} else {
					result.timeInfo = result.new TimeInfo();
					result.timeInfo.startMillis = terms.get(
							vSpan.startIndex).getTimeStampLong();
					result.timeInfo.startText   = terms.get(
							vSpan.startIndex).getTimeStamp();
					if (vSpan.endIndex != -1) {
						result.timeInfo.endMillis = terms.get(
								vSpan.endIndex).getTimeStampLong();
						result.timeInfo.endText   = terms.get(
								vSpan.endIndex).getTimeStamp();
					}
					result.timeInfo.theme = expandTemplate(vSpan.entryValue.titlePattern,
							vSpan.valueText);
				}
			}
		} else {
			// Only one of the two spans exists on this path.
			result.timeInfo = result.new TimeInfo();

			if (vSpan != null) {
				result.timeInfo.startMillis = terms.get(
						vSpan.startIndex).getTimeStampLong();
				result.timeInfo.startText   = terms.get(
						vSpan.startIndex).getTimeStamp();
				if (vSpan.endIndex != -1) {
					result.timeInfo.endMillis = terms.get(
							vSpan.endIndex).getTimeStampLong();
					result.timeInfo.endText   = terms.get(
							vSpan.endIndex).getTimeStamp();
				}
				result.timeInfo.theme = expandTemplate(vSpan.entryValue.titlePattern,
						vSpan.valueText);
			} else if (iSpan != null) {
				result.timeInfo.startMillis = terms.get(
						iSpan.startIndex).getTimeStampLong();
				result.timeInfo.startText   = terms.get(
						iSpan.startIndex).getTimeStamp();
				if (iSpan.endIndex != -1) {
					result.timeInfo.endMillis = terms.get(
							iSpan.endIndex).getTimeStampLong();
					result.timeInfo.endText   = terms.get(
							iSpan.endIndex).getTimeStamp();
				}
				result.timeInfo.theme = expandTemplate(iSpan.entryValue.titlePattern,
						iSpan.valueText);
			}
		}

		// timeInfo is set on every path that reaches here; nameInfo stays null.
		return result;
	}
}
