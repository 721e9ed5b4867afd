/*
 * Both methods are static and keep no state, so any thread calling them any number of times gets
 * the same text back.
 */
package com.dorbefen.tslocationmanager;

/**
 * Holder of the calls that wrap the library's hidden literals. Nothing is decoded here:
 * each call returns the text it is given.
 */
public class Application {
    public static String decode(String text) {
        return text;
    }

    public static String b(String text) {
        return text;
    }
}
