/*
 * Gives the library one SLF4J logger named TSLocationManager, plus helpers that format text before
 * it is logged. The helpers only build strings and log nothing themselves.
 */
package com.dorbefen.locationmanager.logger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TSLog {
    public static final Logger logger = LoggerFactory.getLogger("TSLocationManager");

    public static String header(String text) {
        // Example: header("Sync") gives a newline, then "=== Sync ===", then another newline.
        return "\n=== " + text + " ===\n";
    }

    public static String boxRow(String text) {
        return "  " + text + "\n";
    }

    public static String error(String text) {
        return "ERROR: " + text;
    }

    public static String warn(String text) {
        return "WARN: " + text;
    }
}
