package com.dorbefen.locationmanager.logger;

/**
 * Stand-in for a decoder that the first commit calls but does not hold: it decodes nothing and
 * returns its argument unchanged (see shared/hidden-strings.md).
 */
public class Codec$TSLog {
    static String decode(String s) {
        return s;
    }
}
