/*
 * Measures how many characters at the start of a string form an entity of a requested kind, such
 * as a number, a date part, a clock value, a phone number, a parcel or train number, a URL or an
 * email. match cuts the sentence text at its current position and picks one helper by the type
 * string. Each helper runs a precompiled pattern whose alternatives are all anchored with ^, so
 * any hit begins at offset 0 and its end() is the matched length. Several helpers then keep or
 * reject that length by its size, by a leading prefix, or by a numeric value range.
 */
package com.symevia.nnpredict.pattern.match.impl;

import com.symevia.nnpredict.engine.util.ChineseNumbers;
import com.symevia.nnpredict.model.TextDelimiters;
import com.symevia.nnpredict.pattern.match.Recognizer;
import com.symevia.nnpredict.pattern.model.Sentence;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * recognizer impl
 *
 */
public class EntityRecognizer implements Recognizer {
	private static Pattern arabic = Pattern.compile("(^[\\d]+)");
    private static Pattern chineseNumerals = Pattern.compile("(^[一二三四五六七八九十零壹贰叁肆伍陆柒捌玖拾]+)");  
    private static Pattern numberPattern = Pattern.compile("(^[\\d]+[\\.。][\\d]+)|(^[\\d一二三四五六七八九十零壹贰叁肆伍陆柒捌玖拾]+)");  
    private static Pattern dayNum = Pattern.compile("(^[\\d一二三四五六七八九十零壹贰叁肆伍陆柒捌玖拾]{1,3})");  
    private static Pattern monthNum = Pattern.compile("(^[\\d一二三四五六七八九十零壹贰叁肆伍陆柒捌玖拾]{1,3})");
    private static Pattern numberNum = Pattern.compile("(^[\\d]+)|(^[\\d一二三四五六七八九十零壹贰叁肆伍陆柒捌玖拾]+)");  
    private static Pattern trainNum = Pattern.compile("(^[\\d]{1,4})|(^[\\d一二三四五六七八九十零壹贰叁肆伍陆柒捌玖拾]{1,4})");  
    private static Pattern trainDigitNum = Pattern.compile("(^[\\d]{3,4})");
    private static Pattern yearNum = Pattern.compile("(^[\\d]+)|(^[\\d一二三四五六七八九十零壹贰叁肆伍陆柒捌玖拾]+)");
    private static Pattern phoneCommon = Pattern.compile("^(?<phone>(((\\(\\+?86\\)\\-?)|(\\+?86\\-?))?((\\(0[0-9]{2,3}\\)\\-?)|(0[0-9]{2,3}\\-?))([2-9][0-9]{2,3})(\\-?[0-9]{3,4})))");
    private static Pattern phoneVague = Pattern.compile("^(?<phone>(((\\(\\+?86\\)\\-?)|(\\+?86\\-?))?((\\(0?[0-9]{2,3}\\)\\-?)|(0?[0-9]{2,3}\\-?))([2-9][0-9]{2,3})(\\-?[0-9]{3,4})))");
    private static Pattern servicePhone = Pattern.compile("^(?<phone>(\\(?[48]00)\\)?\\-?([0-9]{3,4}\\-?[0-9]{3,4}))");
    private static Pattern phoneSeven = Pattern.compile("^(?<phone>(([2-9][0-9]{2})(\\-?[0-9]{4}))|(([2-9][0-9]{3})(\\-?[0-9]{3})))");
    private static Pattern phoneEight = Pattern.compile("^(?<phone>([2-9][0-9]{3})(\\-?[0-9]{4}))");
    private static Pattern mobileBeginNum = Pattern.compile("^((13[0-9])|(15[^4])|(18[0,2,3,5-9])|(17[0-8])|(147))");
    private static Pattern servBeginNum = Pattern.compile("^((400)|(800))");
    private static Pattern cellPhoneNumH = Pattern.compile("^(?<phone>((\\(\\+?86\\)|(\\+?86)(\\-| )?)?((17[0-9])|(14[0-9])|(13[0-9])|(15[^4,\\D])|(18[0-9]))((\\-| )?[0-9]{4})((\\-| )?[0-9]{4})))");
    private static Pattern cellPhoneNumV = Pattern.compile("^(?<phone>((\\(\\+?86\\)(\\-| )?)?((17[0-9])|(14[0-9])|(13[0-9])|(15[^4,\\D])|(18[0,5-9]))[0-9]((\\-| )?[0-9]{4})((\\-| )?[0-9]{3})))");
    private static Pattern zipCodePattern = Pattern.compile("^([1-9]\\\\d{5})");
    private static Pattern urlPattern = Pattern.compile("^((https?|ftp|file)://[A-Za-z0-9+&@#/%?=~_|!:,.;-]+[A-Za-z0-9+&@#/%=~_|-])|^(([a-zA-Z0-9]([a-zA-Z0-9\\-]{0,61}[a-zA-Z0-9])?\\.)+([a-zA-Z?]{2,6}/?([.A-Za-z0-9+&@#/%?=~_|-])+))");
    private static Pattern emailPattern = Pattern.compile("^([\\w!#$%&'*+/=?^_`{|}~-]+(?:\\.[\\w!#$%&'*+/=?^_`{|}~-]+)*@(?:[\\w](?:[\\w-]*[\\w])?\\.)+[\\w](?:[\\w-]*[\\w])?)");
    private static Pattern timeQuantifier = Pattern.compile("((^[\\d]+)|(^[\\d一二三四五六七八九十零壹贰叁肆伍陆柒捌玖拾两]+))个{0,1}");
    
	@Override
	public int match(Sentence sentence, String recogType) {
		// pos must lie between 0 and the text length or substring throws; the Sentence itself is
		// not advanced here.
		String remaining = sentence.text.substring(sentence.pos);
		int matchLength;
		// Type strings not listed here, and "new_num", fall back to matchNumber.
		if(recogType.equals("num")) {
			matchLength = matchNumber(remaining);
		}else if(recogType.equals("digits")) {
			matchLength = matchDigits(remaining);
		}else if(recogType.equals("yearnum")) {
			matchLength = matchYear(remaining);
		}else if(recogType.equals("monthnum")) {
			matchLength = matchMonth(remaining);
		}else if(recogType.equals("daynum")) {
			matchLength = matchDay(remaining);
		}else if(recogType.equals("digit_year_num")) {
			matchLength = matchDigitYear(remaining);
		}else if(recogType.equals("new_num")) {
			matchLength = matchNumber(remaining);
		}else if(recogType.equals("clock_num")) {
			matchLength = matchClock(remaining);
		}else if(recogType.equals("express_num")) {
			matchLength = matchExpressNum(remaining);
		}else if(recogType.equals("express_num_digit")) {
			matchLength = matchExpressDigit(remaining);
		}else if(recogType.equals("express_num_ems")) {
			matchLength = matchExpressEms(remaining);
		}else if(recogType.equals("express_num_general")) {
			matchLength = matchExpressGeneral(remaining);
		}else if(recogType.equals("train_num")) {
			matchLength = matchTrain(remaining);
		}else if(recogType.equals("train_num_digit")) {
			matchLength = matchTrainDigit(remaining);
		}else if(recogType.equals("tb_num")) {
			matchLength = matchAlnum(remaining);
		}else if(recogType.equals("phone_num")) {
			matchLength = matchPhone(remaining);
		}else if(recogType.equals("phone_num_8")) {
			matchLength = matchPhone8(remaining);
		}else if(recogType.equals("phone_num_7")) {
			matchLength = matchPhone7(remaining);
		}else if(recogType.equals("phone_num_mobile")) {
			matchLength = matchMobile(remaining);
		}else if(recogType.equals("url")) {
			matchLength = matchUrl(remaining);
		}else if(recogType.equals("time_quanti_pre")) {
			matchLength = matchTimeQuantifier(remaining);
		}else if(recogType.equals("email")) {
			matchLength = matchEmail(remaining);
		}else{
			matchLength = matchNumber(remaining);
		}
		
		// Callers only ever see a positive length or 0.
		if(matchLength>0) {
			return matchLength;
		}else {
			return 0;
		}
	}
	
	public int matchEmail(String text) {
		Matcher match = emailPattern.matcher(text) ;
		
		if(match.find()){
			return match.end();
		}
		
		return 0;
	}
	
	/**
	 * Digits, or Chinese numerals including 两, optionally followed by one 个; for "三个月" the second
	 * alternative takes 三 and then 个, giving 2.
	 */
	public int matchTimeQuantifier(String text) {
		Matcher match = timeQuantifier.matcher(text) ;
		
		if(match.find()){
			return match.end();
		}
		
		return 0;
	}
	
	/**
	 * Length of the leading run of ASCII letters and digits, e.g. 3 for "AB1号".
	 */
	public int matchAlnum(String text) {
		Pattern p = Pattern.compile("(^[a-zA-Z0-9]+)");  
		Matcher m = p.matcher(text);
		if (m.find()) {
			return m.end();
		}else {
			return 0;
		}
	}
	
	/**
	 * Group 1 is the outer named phone group, which spans the whole anchored match, so its length
	 * equals the matched length.
	 */
	private int matchGroup(String text, Matcher match) {
		if(match.find()){
			return match.group(1).length();
		}else {
			return 0;
		}
	}
	
	/**
	 * The 400/800 service form is tried before the landline form, which needs an area code led by
	 * 0 and allows an 86 prefix; "400-123-4567" matches the service form with length 12.
	 */
	public int matchPhone(String text) {
		int len = this.matchGroup(text, servicePhone.matcher(text));
		if(len!=0) {
			return len;
		}
		len = this.matchGroup(text, phoneCommon.matcher(text));
		if(len!=0) {
			return len;
		}
		return len;
	}
	
	/**
	 * Eight digits led by 2-9, with an optional hyphen after the fourth, so "2345-6789" gives 9.
	 */
	public int matchPhone8(String text) {
		return this.matchGroup(text, phoneEight.matcher(text));
	}
	
	/**
	 * Seven digits led by 2-9, split 3+4 or 4+3 with an optional hyphen between the parts.
	 */
	public int matchPhone7(String text) {
		return this.matchGroup(text, phoneSeven.matcher(text));
	}
	
	/**
	 * A match whose lowercased text ends with a suffix from TextDelimiters.fileSuffixes is kept
	 * only when it does not split into exactly two dot-separated parts and contains a slash, so a
	 * bare name with one dot that ends in such a suffix returns 0.
	 */
	public int matchUrl(String text) {
		Matcher match = urlPattern.matcher(text) ;
		if(match.find()){
			String url = text.substring(0, match.end()).toLowerCase();
			boolean suffixMatch = false;
			for(int i=0;i<TextDelimiters.fileSuffixes.length;i++) {
				if(url.endsWith(TextDelimiters.fileSuffixes[i])) {
					suffixMatch = true;
					break;
				}
			}
			if(suffixMatch){
				String[] arr = url.split("\\.");
				if(arr.length==2) {
					return 0;
				}else {
					if(url.indexOf("/")<0) {
						return 0;
					}
				}
			}
			return match.end();
		}else {
			return 0;
		}
	}
	
	/**
	 * The H pattern takes 11 digits after an optional +86, spaced 3-4-4 by dashes or spaces; the V
	 * pattern is tried only when H finds nothing.
	 */
	public int matchMobile(String text) {
		int len = this.matchGroup(text, cellPhoneNumH.matcher(text));
		if(len!=0) {
			return len;
		}
		return this.matchGroup(text, cellPhoneNumV.matcher(text));
	}
	
	/**
	 * The decimal alternative is tried first, so "12。5元" gives 4; otherwise a run of digits and
	 * Chinese numerals in any mix is taken, e.g. "三十五" gives 3.
	 */
	public int matchNumber(String text) {
		Matcher match = numberPattern.matcher(text) ;
		if(match.find()){
			return match.end();
		}
		
		return 0;
	}
	
	/**
	 * The ASCII-only alternative wins whenever the text starts with a digit, so "12三" gives 2
	 * while "三12" gives 3.
	 */
	public int matchDigits(String text) {
		Matcher match = numberNum.matcher(text) ;
		if(match.find()){
			return match.end();
		}
		
		return 0;
	}
	
	/**
	 * Only 2- or 4-character runs are accepted: two are returned without a value check, and four
	 * must convert to a value from 1 to 2050, so "2023年" gives 4 and "202" gives 0.
	 */
	public int matchYear(String text) {
		Matcher match = yearNum.matcher(text) ;
		if(match.find()){
			int matchLength = match.end();
			if(matchLength==2 || matchLength==4) {
				if(matchLength==2) {
					return matchLength;
				}else {
					String numeral = text.substring(0, matchLength);
					int num = Integer.valueOf(ChineseNumbers.toArabic(numeral));
					if(num>0&&num<=2050) {
						return matchLength;
					}
				}
			}
		}
		return 0;
	}
	
	/**
	 * A leading ASCII run of 1 or 2 digits is kept if its value is at most 60 ("45分" gives 2, "75"
	 * gives 0). With no leading digit, a run of 1 to 3 Chinese numerals is kept. A longer ASCII
	 * run yields 0, since the Chinese pattern cannot match text that begins with a digit.
	 */
	public int matchClock(String text) {
		Matcher arabicMatch = arabic.matcher(text);
		Matcher chineseNumeralsMatch = chineseNumerals.matcher(text);
		
		if(arabicMatch.find()) {
			int matchLength = arabicMatch.end();
			if(matchLength==2||matchLength==1) {
				if(matchLength==2) {
					String str = text.substring(0, 2);
					int value = Integer.valueOf(str);
					if(value>60||value<0) {
						return 0;
					}
				}
				return matchLength;
			}else {
				if(chineseNumeralsMatch.find()){
					int matchLength2 = chineseNumeralsMatch.end();
					if(matchLength2>=1 && matchLength2<=3) {
						return matchLength2;
					}else {
						return 0;
					}
				}else {
					return 0;
				}
			}
		}else {
			if(chineseNumeralsMatch.find()){
				int candidateNumLength = chineseNumeralsMatch.end();
				if(candidateNumLength>=1) {
					if(candidateNumLength<=3) {
						return candidateNumLength;
					}
				}else {
					return 0;
				}
			}else {
				return 0;
			}
		}
		
		return 0;
	}
	
	/**
	 * Exactly four characters as measured by numberPattern, so a decimal like "1.25" also
	 * qualifies.
	 */
	public int matchDigitYear(String text) {
		Matcher match = numberPattern.matcher(text) ;
		if(match.find()){
			int matchLength = match.end();
			if(matchLength==4) {
				return matchLength;
			}else {
				return 0;
			}
		}
		
		return 0;
	}
	
	/**
	 * Runs of 9 to 17 characters, except 11-character runs led by a mobile prefix and 9-character
	 * runs led by 400 or 800; "13812345678" gives 0 through the mobile check.
	 */
	public int matchExpressNum(String text) {
		Matcher match = numberPattern.matcher(text) ;
		if(match.find()){
			int matchLength = match.end();
			if(matchLength<9||matchLength>17) {
				return 0;
			}else {
				// exclude mobile numbers
				if(matchLength==11) {
					// The prefix is tested at the text start, which is also where the matched run
					// begins.
					Matcher prefix = mobileBeginNum.matcher(text);
					if(prefix.find()) {
						return 0;
					}
				}else if(matchLength==9) {
					Matcher prefix = servBeginNum.matcher(text);
					if(prefix.find()) {
						return 0;
					}
				}
			}
			return matchLength;
		}
		
		return 0;
	}
	
	/**
	 * Any run of 9 to 15 characters from numberPattern, with no prefix exclusions.
	 */
	public int matchExpressDigit(String text) {
		Matcher match = numberPattern.matcher(text) ;
		if(match.find()){
			int matchLength = match.end();
			if(matchLength<9||matchLength>15) {
				return 0;
			}
			return matchLength;
		}
		
		return 0;
	}
	
	/**
	 * Exactly nine characters that do not start with 400 or 800.
	 */
	public int matchExpressEms(String text) {
		Matcher match = numberPattern.matcher(text) ;
		if(match.find()){
			int matchLength = match.end();
			if(matchLength==9) {
				Matcher prefix = servBeginNum.matcher(text);
				if(prefix.find()) {
					return 0;
				}
				return matchLength;
			}else {
				return 0;
			}
		}else {
			return 0;
		}
	}
	
	/**
	 * Same exclusions as matchExpressNum, but capped at 15 characters.
	 */
	public int matchExpressGeneral(String text) {
		Matcher match = numberPattern.matcher(text) ;
		if(match.find()){
			int matchLength = match.end();
			if(matchLength<9 || matchLength>15) {
				return 0;
			}else {
				if(matchLength==11) {
					Matcher prefix = mobileBeginNum.matcher(text);
					if(prefix.find()) {
						return 0;
					}
				}else if(matchLength==9) {
					Matcher prefix = servBeginNum.matcher(text);
					if(prefix.find()) {
						return 0;
					}
				}
			}
			return matchLength;
		}
		
		return 0;
	}
	
	/**
	 * trainNum already caps the run at four characters and needs no boundary after it, so "12345"
	 * gives 4.
	 */
	public int matchTrain(String text) {
		Matcher match = trainNum.matcher(text) ;
		if(match.find()){
			int matchLength = match.end();
			if(matchLength<1||matchLength>4) {
				return 0;
			}
			return matchLength;
		}
		
		return 0;
	}
	
	/**
	 * Three or four leading ASCII digits; a longer run still yields 4.
	 */
	public int matchTrainDigit(String text) {
		Matcher match = trainDigitNum.matcher(text) ;
		if(match.find()){
			return match.end();
		}
		
		return 0;
	}
	
	/**
	 * A run of 1 to 3 characters whose converted value lies from 1 to 31; a conversion or parse
	 * failure returns 0, and so does an out-of-range value, through the final return.
	 */
	public int matchDay(String text) {
		Matcher match = dayNum.matcher(text) ;
		if(match.find()){
			int matchLength = match.end();
			if(matchLength>0&&matchLength<4) {
				try {
					String numeral = text.substring(0, matchLength);
					int num = Integer.valueOf(ChineseNumbers.toArabic(numeral));
					if(num>0&&num<=31) {
						return matchLength;
					}
				}catch(Exception ex) {
					return 0;
				}
			}else {
				return 0;
			}
		}
		
		return 0;
	}
	
	/**
	 * Like matchDay, but only 1 or 2 characters and values 1 to 12, so "12月" gives 2 and "13"
	 * gives 0.
	 */
	public int matchMonth(String text) {
		Matcher match = monthNum.matcher(text) ;
		if(match.find()){
			int matchLength = match.end();
			if(matchLength==1 || matchLength==2) {
				try {
					String numeral = text.substring(0, matchLength);
					int num = Integer.valueOf(ChineseNumbers.toArabic(numeral));
					if(num>0&&num<=12) {
						return matchLength;
					}
				}catch(Exception ex) {
					return 0;
				}				
			}
		}
		
		return 0;
	}
}
