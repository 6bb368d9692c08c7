/*
 * Holds the outcome of one parse: an optional name block and an optional time block, each left
 * null until a caller fills it, plus a text dump of whichever blocks are present. Both nested
 * classes are inner (non-static) classes, so they are created through an existing result, as in
 * result.new TimeInfo().
 */
package com.symevia.nnpredict.timeparse;

public class TimeParseResult {
    public class NameInfo{
        public String name;
        public String ner;
        public int    nameOffset;
        public String phoneNum;
        public String nerValue;
        public int    phoneNumOffset;
    }
    
    public class TimeInfo{
        /**
         * Both times stay at -1 when not set; a span with no end keeps endMillis at -1 and endText
         * null.
         */
        public long   startMillis  = -1;
        public long   endMillis    = -1;
        public String startText;       
        public String endText;  
        public String theme;           
    }
    
    public NameInfo nameInfo;
    public TimeInfo timeInfo;
    
    public TimeParseResult() {
    	nameInfo = null;
        timeInfo = null;
    }
    
    @Override
    public String toString() {
        StringBuffer build = new StringBuffer();
        if(nameInfo != null) {
            build.append("name:");
            build.append(nameInfo.name);
            build.append(" ner:");
            build.append(nameInfo.ner);
            build.append(" nameOffset:");
            build.append(nameInfo.nameOffset);
            build.append(" phoneNum:");
            build.append(nameInfo.phoneNum);
            build.append(" ner:");
            build.append(nameInfo.nerValue);
            build.append(" phoneNumOffset:");
            build.append(nameInfo.phoneNumOffset);
            build.append("\n");
        }        
        if(timeInfo != null) {
            build.append("theme:");
            build.append(timeInfo.theme);
            build.append(" startTime:");
            build.append(timeInfo.startMillis);
            build.append(" startStr:");
            build.append(timeInfo.startText);
            build.append(" endTime:");
            build.append(timeInfo.endMillis);
            build.append(" endStr:");
            build.append(timeInfo.endText);
        }
        return build.toString();
    }
}
