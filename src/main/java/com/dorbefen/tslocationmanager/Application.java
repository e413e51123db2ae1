package com.dorbefen.tslocationmanager;

/**
 * Hands over the library's hidden strings: each comes back as it is given.
 */
public class Application {

    public static String decode(String text) {
        return text;
    }

    /**
     * Passes through decode, so it too returns its argument unchanged.
     */
    public static String ujBvejbwuJ(String text) {
        return decode(text);
    }
}
