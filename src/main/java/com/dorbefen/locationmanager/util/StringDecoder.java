package com.dorbefen.locationmanager.util;

/**
 * Stand-in for a decoder that the first commit calls but does not hold: it decodes nothing and
 * returns its argument unchanged (see shared/hidden-strings.md).
 */
class StringDecoder {
    static String decode(String s) {
        return s;
    }
}
