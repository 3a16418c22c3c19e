/*
 * Wraps the device's "xlog" shell tool: each public query runs one command through the shared adb
 * command object and GatOutputReceiver, then a parse method turns the output lines into results.
 * The parse methods take plain line lists, so they also work on saved output. getXLogFilterByLog
 * records the filter format version as a side effect, which callers read through getXlogVersion
 * after calling getXLogFilter.
 */
package com.jalrarel.gat.actions.xlogsettings;

import com.jalrarel.gat.common.lib.commands.GatOutputReceiver;
import com.jalrarel.gat.common.lib.commands.IGatAdbCommand;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MTKXlogFilter {
    private IGatAdbCommand mGatAdbCommand = null;
    /**
     * Stays empty until a filter export containing the version marker is parsed or setXlogVersion
     * is called.
     */
    private String mXlogVersion = "";
    private final String XLOG_FILTER_VERSION = "XLOG-FILTER-V";

    public MTKXlogFilter(IGatAdbCommand gatAdbCommand) {
        mGatAdbCommand = gatAdbCommand;
    }

    /**
     * Joins all output lines with no separator; an empty string means the command printed nothing.
     */
    public String importXlogFilterFile() {
        GatOutputReceiver xLogReceiver = GatOutputReceiver.getInstance();
        mGatAdbCommand.executeShellCommand("xlog filter-import /data/local/xlog-dump.txt",
                xLogReceiver);
        List<String> result = xLogReceiver.getResults();
        String error = "";
        for (String l : result) {
            error += l;
        }
        return error;
    }

    /**
     * Returns a flat list alternating name and level, and nothing before the line with the version
     * marker is read. After it, the first line with two whitespace-separated tokens gives the
     * global pair, and later lines count only if they match "TAG name level". Example: the lines
     * "XLOG-FILTER-V2", "ALL on", "TAG foo off" give version "2" and [ALL, on, foo, off]; the
     * marker line itself adds no pair because it holds one token.
     */
    public List<String> getXLogFilterByLog(List<String> result) {
        String line = null;
        Pattern p_All = Pattern.compile("(\\S+)\\s+(\\S+)");
        Pattern p_tag = Pattern.compile("TAG\\s+(\\S+)\\s+(\\S+)");
        /*
         * Xlog Filter Tag Info.
         */
        List<String> dataToUIRsList = new ArrayList<String>();

        boolean findXlogFilter = false;
        boolean findAllXlogFilter = false;

        for (int i = 0; i < result.size(); i++) {
            line = result.get(i);
            int index = line.indexOf(XLOG_FILTER_VERSION);
            if (index >= 0) {
                // The version is everything after the marker to the end of the line, including any
                // trailing characters.
                mXlogVersion = line.substring(index + XLOG_FILTER_VERSION.length());
                findXlogFilter = true;
            }

            if (findXlogFilter == true) {

                Matcher m;
                if (findAllXlogFilter == false) {
                    m = p_All.matcher(line);
                    if (m.find()) {
                        String name = m.group(1);
                        String level = m.group(2);
                        dataToUIRsList.add(name);
                        dataToUIRsList.add(level);
                        findAllXlogFilter = true;
                    }
                }
                else {
                    m = p_tag.matcher(line);
                    if (m.find()) {
                        String name = m.group(1);
                        String level = m.group(2);
                        dataToUIRsList.add(name);
                        dataToUIRsList.add(level);
                    }
                }

            }
        }

        return dataToUIRsList;
    }

    /**
     * Each line's first whitespace-delimited token is taken as a tag; blank lines add nothing. A
     * "usage" line means the device has no tag list: the result is then empty.
     */
    public List<String> getXLogAllTagByLog(List<String> result) {
        String line = null;
        Pattern new_p_All_Tag = Pattern.compile("(\\S+)");
        /*
         * all tags
         */
        List<String> allTagResult = new ArrayList<String>();
        boolean taglistNotSupport = false;
        boolean findUsage = false;

        for (int i = 0; i < result.size(); i++) {
            line = result.get(i);

            // find tag
            Matcher m = new_p_All_Tag.matcher(line);
            // The "usage" test ignores case and surrounding spaces, so "  USAGE " also counts;
            // such a line ends the loop immediately.
            if (m.find() && !line.trim().equalsIgnoreCase("usage")) {
                String name = m.group(1);
                allTagResult.add(name);
            }
            else {
                // if not find any tag, then try find usage
                if (findUsage == false) {

                    if (line.trim().equalsIgnoreCase("usage")) {
                        findUsage = true;
                        taglistNotSupport = true;
                    }
                }
                else {

                    if (taglistNotSupport == false) {
                        if (line.trim().contains("xlog") && line.trim().contains("filter")) {
                            // not support tag list, and only can do filter,
                            // but will skip the following usages!
                            taglistNotSupport = true;
                        }
                    }
                }
                if (taglistNotSupport == true) {
                    break;
                }
            }

        }

        if (taglistNotSupport == true) {
            allTagResult.clear(); // clear the list result
        }

        return allTagResult;
    }

    /**
     * The tag listing is parsed by getXLogAllTagByLog; an empty list means either no tags or a
     * device without tag-list support.
     */
    public List<String> getAllTag() {
        GatOutputReceiver xLogReceiver = GatOutputReceiver.getInstance();
        mGatAdbCommand.executeShellCommand("xlog tag-list", xLogReceiver);
        return getXLogAllTagByLog(xLogReceiver.getResults());
    }

    /**
     * Accepts only replies of one to nine lines. It succeeds if some trimmed line contains one or
     * more digits, any single character, then two digits, as in "1.05"; the first such line is
     * printed.
     */
    public boolean parseXLogVersion(List<String> result) {
        if (result.size() == 0 || result.size() > 9) {
            return false;
        }

        String line = null;
        boolean findXlogVersion = false;

        // xlog version matching
        Pattern p_version = Pattern.compile("(\\d+).(\\d\\d)");

        for (int i = 0; i < result.size(); i++) {
            line = result.get(i);
            line = line.trim();
            Matcher m_v = p_version.matcher(line);
            if (m_v.find()) {
                System.out.println("Xlog version:" + line);
                findXlogVersion = true;
                break;
            }
        }

        return findXlogVersion;
    }

    public boolean isXlogVersionSupport() {
        GatOutputReceiver xLogReceiver = GatOutputReceiver.getInstance();
        mGatAdbCommand.executeShellCommand("xlog version", xLogReceiver);
        return parseXLogVersion(xLogReceiver.getResults());
    }

    public List<String> getXLogFilter() {
        GatOutputReceiver xLogReceiver = GatOutputReceiver.getInstance();
        mGatAdbCommand.executeShellCommand("xlog filter-export", xLogReceiver);
        return getXLogFilterByLog(xLogReceiver.getResults());
    }

    /**
     * level is appended unquoted to the command, and the raw output lines are returned unparsed.
     */
    public List<String> setAll(String level) {
        GatOutputReceiver xLogReceiver = GatOutputReceiver.getInstance();
        mGatAdbCommand.executeShellCommand("xlog all " + level, xLogReceiver);
        return xLogReceiver.getResults();
    }

    public String getXlogVersion() {
        return mXlogVersion;
    }

    public void setXlogVersion(String xlogVersion) {
        this.mXlogVersion = xlogVersion;
    }
}
