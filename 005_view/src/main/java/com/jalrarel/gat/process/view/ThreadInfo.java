package com.jalrarel.gat.process.view;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses one thread row of nine whitespace-separated columns; the last, the name, may hold spaces.
 */
public class ThreadInfo {
    private Pattern mPattern;
    private String mName;
    private String mTid;
    private String mWchan;
    private String mPc;
    private String mState;

    public ThreadInfo(String threadInfoStr) {
        // set regular expression to get thread information
        mPattern = Pattern
                .compile("(\\S+)\\s+(\\d+)\\s+(\\d+)\\s+(\\S+)\\s+(\\S+)\\s+(\\S+)\\s+(\\S+)\\s+(\\S)\\s+(\\S.*?)\\s*");
        init(threadInfoStr);
    }

    private void init(String threadInfoStr) {
        Matcher m = mPattern.matcher(threadInfoStr);
        // The whole line must match. Otherwise every getter returns null. Columns 1, 3, 4 and 5
        // are not kept.
        if (m.matches()) {
            mTid = m.group(2);// ID
            mWchan = m.group(6);// WCHAN
            mPc = m.group(7);// PC
            mState = m.group(8);// State
            mName = m.group(9);// Name
        }
    }

    public String getTid() {
        return mTid;
    }

    public String getName() {
        return mName;
    }

    public String getWchan() {
        return mWchan;
    }

    public String getPc() {
        return mPc;
    }

    public String getState() {
        return mState;
    }

}
