/*
 * Holds the constants for the five log types saved in each session. GATSaveLog iterates over the
 * type set, and APLogReceiver looks up each type's shell command and file name. Any type added to
 * the set needs an entry in both maps, because the receiver uses the looked-up values without
 * checking them.
 */
package com.jalrarel.gat.save.log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SaveLogUtils {
    public static final int MAIN_LOG_TYPE = 0;

    public static final int EVENTS_LOG_TYPE = 1;

    public static final int RADIO_LOG_TYPE = 2;

    public static final int KERNEL_LOG_TYPE = 3;

    public static final int VERSION_LOG_TYPE = 4;

    /**
     * Iteration follows the set's own order, not insertion order; nothing here depends on which
     * type starts first.
     */
    public static final Set<Integer> LOG_TYPE_SET = new HashSet<Integer>();

    public static final Map<Integer, String> LOG_CMD_MAP = new HashMap<Integer, String>();

    public static final Map<Integer, String> LOG_NAME_MAP = new HashMap<Integer, String>();

    static {
        LOG_TYPE_SET.add(MAIN_LOG_TYPE);
        LOG_TYPE_SET.add(EVENTS_LOG_TYPE);
        LOG_TYPE_SET.add(RADIO_LOG_TYPE);
        LOG_TYPE_SET.add(KERNEL_LOG_TYPE);
        LOG_TYPE_SET.add(VERSION_LOG_TYPE);

        // The -b option selects the events or radio buffer, *:V keeps every priority, and
        // threadtime prefixes each line with time, process and thread ids.
        LOG_CMD_MAP.put(MAIN_LOG_TYPE, "logcat -v threadtime");
        LOG_CMD_MAP.put(EVENTS_LOG_TYPE, "logcat -v threadtime -b events *:V");
        LOG_CMD_MAP.put(RADIO_LOG_TYPE, "logcat -v threadtime -b radio *:V");
        // Reading /proc/kmsg blocks waiting for new kernel messages, whereas getprop prints the
        // system properties once and then ends.
        LOG_CMD_MAP.put(KERNEL_LOG_TYPE, "cat /proc/kmsg");
        LOG_CMD_MAP.put(VERSION_LOG_TYPE, "getprop");

        LOG_NAME_MAP.put(MAIN_LOG_TYPE, "main_log");
        LOG_NAME_MAP.put(EVENTS_LOG_TYPE, "events_log");
        LOG_NAME_MAP.put(RADIO_LOG_TYPE, "radio_log");
        LOG_NAME_MAP.put(KERNEL_LOG_TYPE, "kernel_log");
        LOG_NAME_MAP.put(VERSION_LOG_TYPE, "versions");
    }
}
