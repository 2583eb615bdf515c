/*
 * Carries a motion-change location and holds two separate string decoders, each with its own
 * AES-128 table set kept in a static Object array. On its first call, d (or kBjBFmmyj) builds an
 * S-box, four T-tables, 44 round-key words and a four-word nonce. It then scans the current stack
 * trace for a frame whose class-plus-method hash equals a fixed value and stores that frame's
 * index in slot 7. Each decode hashes the frame at that index in a fresh stack trace and XORs the
 * hash into the nonce to form the first block. It then XORs successive AES output-feedback blocks
 * into the string's characters.
 */
package com.dorbefen.locationmanager.event;

import com.dorbefen.locationmanager.location.TSLocation;

import org.json.JSONObject;

/**
 * The constructor sets only location; json and moving stay null unless assigned from outside, and
 * no shown method reads them.
 */
public class MotionChangeEvent {
    public JSONObject json;
    public TSLocation location;
    public Boolean moving;

    /**
     * Stores the reference as given; a null location is accepted here but makes isMoving throw
     * NullPointerException.
     */
    public MotionChangeEvent(TSLocation location) {
        this.location = location;
    }
    public TSLocation getLocation() { return location; }
    /**
     * Reads the flag from the location object, not from the moving field, so the two can differ.
     */
    public Boolean isMoving() { return location.getIsMoving(); }

    /**
     * Stays null until the first call to d builds it; d tests only for null, so once filled the
     * same tables serve every later call.
     */
    private static Object[] cipherTables;
    /**
     * Second table set, written by vygFAIv31020 and pGfceBb and read by kBjBFmmyj, with the same
     * slot layout as cipherTables.
     */
    private static Object[] cipherTablesAlt;

    /**
     * Rotates value right by distance bits; Java uses only the low five bits of a shift count, so
     * << -8 acts as << 24. Example: 0x11223344 rotated by 8 gives 0x44112233.
     */
    private static final int rotateRight(int value, int distance) {
        int unusedIndex = 0;
        int original = value;
        int result = distance;
        int high = result + original >> 24;
        if (0 == 0) {
            int marker = 3;
            result = value >>> distance | value << -distance;
        } else {
            Object ignored = null;
            int marker = 0;
            if (marker == 0) {
                marker++;
                result = original + high;
            } else {
                Object ignoredToo = null;
            }
        }
        return result;
    }

    /**
     * Substitutes each of the four bytes of word through sbox and keeps byte positions. Example:
     * word 0x00000001 yields sbox[1] in the low byte and sbox[0] in each of the three others.
     */
    private static final int subWord(byte[] sbox, int word) {
        int unusedIndex = 0;
        // This initial value is returned only if both the main lookup and the fallback lookup
        // below throw.
        int result = sbox[14] << 16;
        int attempt = 0;
        Exception failure = null;
        while (true) {
            // Reached only after the main lookup threw; it tries a single-entry fallback and, if
            // that also throws, returns the initial result.
            if (attempt != 0) {
                Exception lastFailure = failure;
                int retry = 0;
                Exception retryFailure = null;
                while (retry == 0) {
                    try {
                        retry = 2;
                        return sbox[word & 0x7f] >> 8;
                    } catch (Exception caught) {
                        retryFailure = caught;
                    }
                }
                Exception lastRetryFailure = retryFailure;
                return result;
            }
            try {
                attempt = 3;
                // The top byte needs no & 0xff: shifting a sign-extended byte left by 24 leaves
                // only its own eight bits.
                result = sbox[word & 0xff] & 0xff | (sbox[word >> 8 & 0xff] & 0xff) << 8
                        | (sbox[word >> 16 & 0xff] & 0xff) << 16 | sbox[word >> 24 & 0xff] << 24;
                return result;
            } catch (Exception caught) {
                failure = caught;
            }
        }
    }

    // Builds the S-box, T-tables and expanded key of the string cipher.
    // The name of this method is part of the stack-trace hash lookup and must not change.
    private static final void Iuytou11114() {
        int unusedIndex = 0;
        int unusedOffset = 0;
        // powers[n] will hold 3 raised to n in GF(2^8); the S-box loop uses it to find inverses.
        int[] powers = new int[256];
        byte[] sbox = new byte[256];
        int[] table0 = new int[256];
        int[] table1 = new int[256];
        int[] table2 = new int[256];
        int[] table3 = new int[256];
        int[] roundConstants = new int[30];
        long unusedMax = Long.MAX_VALUE;
        int power = 1;
        for (int n = 0; n < 256; n++) {
            powers[n] = power;
            // Multiplies power by 3 in GF(2^8): power << 1 doubles it, and when bit 7 was set, XOR
            // with 283 clears bit 8 and folds in the reduction. Sequence: 1, 3, 5, 15, 17, and so
            // on, with period 255.
            power ^= power << 1 ^ (power >>> 7) * 283;
        }
        // Zero has no inverse, so its entry is set directly; the loop below fills the other 255
        // entries.
        sbox[0] = 99;
        int tablePass = 0;
        Exception tableFailure = null;
        // Runs the table build once. An exception sets tablePass nonzero, so the next pass leaves
        // with whatever was filled.
        while (true) {
            if (tablePass != 0) {
                Exception lastTableFailure = tableFailure;
                break;
            }
            try {
                tablePass = 2;
                for (int n = 0; n < 255; n++) {
                    // powers[255 - n] is the inverse of powers[n], because 3 raised to 255 is 1 in
                    // this field.
                    int inverse = powers[255 - n];
                    // Repeating the byte in bits 8 to 15 lets plain right shifts act as 8-bit
                    // rotations. The XOR of four rotations and 0x63 is the affine step, and the
                    // byte cast keeps the low eight bits.
                    int spread = inverse | inverse << 8;
                    sbox[powers[n]] = (byte) (spread ^ (spread >> 4 ^ spread >> 5 ^ spread >> 6 ^ spread >> 7) ^ 0x63);
                }
                for (int n = 0; n < 256; n++) {
                    // Masking undoes the sign extension of the stored byte, so value lies in 0 to
                    // 255.
                    int value = sbox[n] & 0xff;
                    // doubled stays below 256, because 283 cancels bit 8 whenever value had bit 7
                    // set.
                    int doubled = value << 1 ^ (value >>> 7) * 283;
                    // Packs one MixColumns column for S-box output s: low byte 2s, then s, s, and
                    // high byte 3s (s ^ 2s).
                    int column = ((value ^ doubled) << 24 ^ value << 16 ^ value << 8 ^ doubled) & ~0;
                    table0[n] = column;
                    // table1, table2 and table3 hold the same column rotated left by 8, 16 and 24
                    // bits; >>> -8 shifts by 24.
                    table1[n] = column << 8 | column >>> -8;
                    table2[n] = column << 16 | column >>> -16;
                    table3[n] = column << 24 | column >>> -24;
                }
                // Successive doublings in GF(2^8): 1, 2, 4, ..., 128, then 27 and 54. Key
                // expansion reads only indexes 0 to 9.
                int rcon = 1;
                for (int n = 0; n < 30; n++) {
                    roundConstants[n] = rcon;
                    rcon = rcon << 1 ^ (rcon >>> 7) * 283;
                }
            } catch (Exception caught) {
                tableFailure = caught;
                continue;
            }
            break;
        }
        // 128-bit cipher key, split across the try and finally blocks
        byte[] key = new byte[16];
        int keyPass = 0;
        Exception keyFailure = null;
        try {
            while (true) {
                if (keyPass != 0) {
                    Exception lastKeyFailure = keyFailure;
                    Exception failureCopy = lastKeyFailure;
                    break;
                }
                try {
                    keyPass++;
                    // The first eight key bytes are set inside the try and the last eight in the
                    // finally, so all sixteen are assigned even if the loop leaves by exception.
                    key[0] = 0;
                    key[1] = 0;
                    key[2] = 0;
                    key[3] = 0;
                    key[4] = 0;
                    key[5] = 0;
                    key[6] = 0;
                    key[7] = 0;
                    break;
                } catch (Exception caught) {
                    keyFailure = caught;
                }
            }
        } finally {
            key[8] = 0;
            key[9] = 0;
            key[10] = 0;
            key[11] = 0;
            key[12] = 0;
            key[13] = 0;
            key[14] = 0;
            key[15] = 0;
        }
        // Four key words and ten rounds need 44 round-key words: four for the initial key addition
        // and four per round.
        int keyWords = 4;
        int rounds = keyWords + 6;
        int[] roundKeys = new int[(rounds + 1) * 4];
        int expandPass = 0;
        Exception expandFailure = null;
        expand: while (true) {
            if (expandPass != 0) {
                Exception lastExpandFailure = expandFailure;
                break;
            }
            int word;
            int offset;
            try {
                expandPass += 3;
                word = 0;
                offset = 0;
            } catch (Exception caught) {
                expandFailure = caught;
                continue;
            }
            // Each pass of this loop packs one word from the next four key bytes, then breaks the
            // inner loop, and load restarts with loadPass reset. Once offset reaches 16, that pass
            // falls through to the expansion and leaves with break load.
            load: while (true) {
                int loadPass = 0;
                Exception loadFailure = null;
                try {
                    while (true) {
                        if (loadPass == 0) {
                            try {
                                loadPass += 3;
                                if (offset < 16) {
                                    // Little-endian packing: key byte offset goes to bits 0 to 7
                                    // and byte offset + 3 to bits 24 to 31.
                                    roundKeys[(word >> 2) * 4 + word & 3] = key[offset] & 0xff | (key[offset + 1] & 0xff) << 8
                                            | (key[offset + 2] & 0xff) << 16 | key[offset + 3] << 24;
                                    offset += 4;
                                    word++;
                                    break;
                                }
                            } catch (Exception caught) {
                                loadFailure = caught;
                                continue;
                            }
                        } else {
                            Exception lastLoadFailure = loadFailure;
                        }
                        // Shift binds looser than +, so this is (10 + 1) * 4 = 44.
                        int totalWords = rounds + 1 << 2;
                        for (int n = keyWords; n < totalWords; n++) {
                            // (n >> 2) * 4 + (n & 3) equals n, so roundKeys is read as a flat
                            // array of words; temp is word n - 1.
                            int temp = roundKeys[(n - 1 >> 2) * 4 + (n - 1 & 3)];
                            if (n % keyWords == 0) {
                                // Every fourth word is rotated right 8, which under little-endian
                                // packing moves byte 1 into the low byte. It is then substituted
                                // and XORed with a round constant; n / 4 - 1 runs from 0 to 9.
                                temp = subWord(sbox, rotateRight(temp, 8)) ^ roundConstants[n / keyWords - 1];
                            } else if (keyWords > 6 && n % keyWords == 4) {
                                temp = subWord(sbox, temp);
                            }
                            // Word n = word n - 4 XOR temp. Example: roundKeys[5] = roundKeys[1] ^
                            // roundKeys[4].
                            roundKeys[(n >> 2) * 4 + (n & 3)] = roundKeys[(n - keyWords >> 2) * 4 + (n - keyWords & 3)] ^ temp;
                        }
                        break load;
                    }
                } catch (Exception caught) {
                    expandFailure = caught;
                    continue expand;
                }
            }
            break;
        }
        // d XORs these four fixed words with the frame hash to form the first cipher block.
        int[] nonce = new int[4];
        nonce[0] = 739781319;
        nonce[1] = -1486324189;
        nonce[2] = -1824193137;
        nonce[3] = -1871811660;
        // Slots 0 to 6 hold the S-box, the four tables, the round keys and the nonce. Slot 7 holds
        // a fallback depth that IBvzrIv replaces when a frame matches.
        Object[] tables = new Object[8];
        // d casts slot 7 to Integer, so only boxed int values may be stored here.
        tables[7] = 2;
        tables[0] = sbox;
        tables[1] = table0;
        tables[2] = table1;
        tables[3] = table2;
        tables[4] = table3;
        tables[5] = roundKeys;
        tables[6] = nonce;
        // The array is published before IBvzrIv runs, because IBvzrIv writes slot 7 through this
        // static field.
        MotionChangeEvent.cipherTables = tables;
        IBvzrIv();
    }

    // Stores in slot 7 the stack depth of the frame whose class and method name hash matches.
    // The name of this method is part of the stack-trace hash lookup and must not change.
    private static final void IBvzrIv() {
        int unusedIndex = 0;
        int unusedOffset = 0;
        // pass becomes nonzero before the scan, so an exception that escapes the scan makes the
        // retry pass set slot 7 to 3 and return.
        int pass = 0;
        Exception failure = null;
        while (true) {
            if (pass != 0) {
                Exception lastFailure = failure;
                MotionChangeEvent.cipherTables[7] = 3;
                return;
            }
            try {
                pass = 2;
                // Depth indexes this trace. The scan starts at 1 and stops at the first frame
                // whose className + methodName has the target String.hashCode.
                StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
                int length = stackTrace.length;
                int targetHash = -936359857;
                for (int depth = 1; depth < length; depth++) {
                    StringBuilder builder = new StringBuilder();
                    int framePass = 0;
                    Exception frameFailure = null;
                    try {
                        while (true) {
                            // Reached only if reading or appending the names threw. Slot 7 gets 4,
                            // and the finally below still compares whatever the builder holds.
                            if (framePass != 0) {
                                Exception lastFrameFailure = frameFailure;
                                Exception failureCopy = lastFrameFailure;
                                MotionChangeEvent.cipherTables[7] = 4;
                                break;
                            }
                            try {
                                framePass = 2;
                                builder = builder.append(stackTrace[depth].getClassName())
                                        .append(stackTrace[depth].getMethodName());
                                break;
                            } catch (Exception caught) {
                                frameFailure = caught;
                            }
                        }
                    } finally {
                        // Placing the check in finally means each frame is tested even after a
                        // failed append; a match stores its depth, and the return ends the scan.
                        if (builder.toString().hashCode() == targetHash) {
                            MotionChangeEvent.cipherTables[7] = depth;
                            return;
                        }
                    }
                }
            } catch (Exception caught) {
                failure = caught;
                continue;
            }
            // No frame matched, so slot 7 keeps its earlier value: 2 as built, or 4 after a failed
            // append.
            return;
        }
    }

    // Decrypts a string with AES in output-feedback mode; the initial block is derived from
    // the class and method name of a frame on the calling stack.
    static final String d(String s) {
        int unusedIndex = 0;
        int unusedOffset = 0;
        // The tables are built lazily on first use and then stay in the static field.
        if (MotionChangeEvent.cipherTables == null) {
            Iuytou11114();
        }
        // A fresh trace taken here, read at the stored index, so the hashed frame is whatever
        // class and method sit at that depth now. Calling d from a different depth or frame
        // changes the hash and the output. The index must be below the trace length, because this
        // lookup lies outside any catch.
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        int hashCode = (stackTrace[((Integer) MotionChangeEvent.cipherTables[7]).intValue()].getClassName()
                + stackTrace[((Integer) MotionChangeEvent.cipherTables[7]).intValue()].getMethodName()).hashCode();
        int[] nonce = (int[]) MotionChangeEvent.cipherTables[6];
        // The four block words start as hash ^ nonce; this is the initial vector for output
        // feedback.
        int block0 = hashCode ^ nonce[0];
        int block1 = hashCode ^ nonce[1];
        int block2 = hashCode ^ nonce[2];
        int block3 = hashCode ^ nonce[3];
        int[] roundKeys = (int[]) MotionChangeEvent.cipherTables[5];
        int[] table0 = (int[]) MotionChangeEvent.cipherTables[1];
        int[] table1 = (int[]) MotionChangeEvent.cipherTables[2];
        int[] table2 = (int[]) MotionChangeEvent.cipherTables[3];
        int[] table3 = (int[]) MotionChangeEvent.cipherTables[4];
        byte[] sbox = (byte[]) MotionChangeEvent.cipherTables[0];
        // toCharArray returns a new array, so s is left unchanged. A null s throws here; an empty
        // s returns an empty string without running the cipher.
        char[] chars = s.toCharArray();
        int pass = 0;
        Exception failure = null;
        while (true) {
            if (pass == 0) {
                try {
                    pass = 1;
                    int length = chars.length;
                    int index = 0;
                    while (index < length) {
                        // Each eight chars use one 128-bit block, 16 bits per char. The block is
                        // encrypted in place, and the result both supplies the keystream and is
                        // the next input. Example: indexes 0 and 8 each trigger an encryption, and
                        // index 10 uses the upper half of block1 from the second.
                        if (index % 8 == 0) {
                            int unusedOut0 = 0;
                            int unusedOut1 = 0;
                            int unusedOut2 = 0;
                            int unusedOut3 = 0;
                            // Initial key addition with round-key words 0 to 3.
                            int state0 = block0 ^ roundKeys[0];
                            int state1 = block1 ^ roundKeys[1];
                            int state2 = block2 ^ roundKeys[2];
                            int state3 = block3 ^ roundKeys[3];
                            int round;
                            int next;
                            // Each iteration does two full rounds, one into mixed and one back
                            // into state. round takes 4, 12, 20 and 28, so rounds 1 to 8 use words
                            // 4 to 35 and round ends at 36.
                            for (round = 4; round < 36; round = next + 4) {
                                // Output word i takes byte 0 of state i, byte 1 of i+1, byte 2 of
                                // i+2 and byte 3 of i+3, which is the ShiftRows pattern; the
                                // T-tables combine SubBytes and MixColumns. The unsigned >>> 24
                                // needs no mask.
                                int mixed0 = table0[state0 & 0xff] ^ table1[state1 >> 8 & 0xff] ^ table2[state2 >> 16 & 0xff]
                                        ^ table3[state3 >>> 24] ^ roundKeys[round];
                                int mixed1 = table0[state1 & 0xff] ^ table1[state2 >> 8 & 0xff] ^ table2[state3 >> 16 & 0xff]
                                        ^ table3[state0 >>> 24] ^ roundKeys[round + 1];
                                int mixed2 = table0[state2 & 0xff] ^ table1[state3 >> 8 & 0xff] ^ table2[state0 >> 16 & 0xff]
                                        ^ table3[state1 >>> 24] ^ roundKeys[round + 2];
                                int mixed3 = table0[state3 & 0xff] ^ table1[state0 >> 8 & 0xff] ^ table2[state1 >> 16 & 0xff]
                                        ^ table3[state2 >>> 24] ^ roundKeys[round + 3];
                                next = round + 4;
                                state0 = table0[mixed0 & 0xff] ^ table1[mixed1 >> 8 & 0xff] ^ table2[mixed2 >> 16 & 0xff] ^ table3[mixed3 >>> 24]
                                        ^ roundKeys[next];
                                state1 = table0[mixed1 & 0xff] ^ table1[mixed2 >> 8 & 0xff] ^ table2[mixed3 >> 16 & 0xff] ^ table3[mixed0 >>> 24]
                                        ^ roundKeys[next + 1];
                                state2 = table0[mixed2 & 0xff] ^ table1[mixed3 >> 8 & 0xff] ^ table2[mixed0 >> 16 & 0xff] ^ table3[mixed1 >>> 24]
                                        ^ roundKeys[next + 2];
                                state3 = table0[mixed3 & 0xff] ^ table1[mixed0 >> 8 & 0xff] ^ table2[mixed1 >> 16 & 0xff] ^ table3[mixed2 >>> 24]
                                        ^ roundKeys[next + 3];
                            }
                            // Round 9, using words 36 to 39.
                            int mixed0 = table0[state0 & 0xff] ^ table1[state1 >> 8 & 0xff] ^ table2[state2 >> 16 & 0xff] ^ table3[state3 >>> 24]
                                    ^ roundKeys[round];
                            int mixed1 = table0[state1 & 0xff] ^ table1[state2 >> 8 & 0xff] ^ table2[state3 >> 16 & 0xff] ^ table3[state0 >>> 24]
                                    ^ roundKeys[round + 1];
                            int mixed2 = table0[state2 & 0xff] ^ table1[state3 >> 8 & 0xff] ^ table2[state0 >> 16 & 0xff] ^ table3[state1 >>> 24]
                                    ^ roundKeys[round + 2];
                            int mixed3 = table0[state3 & 0xff] ^ table1[state0 >> 8 & 0xff] ^ table2[state1 >> 16 & 0xff] ^ table3[state2 >>> 24]
                                    ^ roundKeys[round + 3];
                            // The final round has no MixColumns: plain S-box bytes are placed by
                            // ShiftRows, then XORed with words 40 to 43.
                            int last = round + 4;
                            // & 0xff clears sign extension for the low three bytes; the top byte
                            // needs none after << 24.
                            block0 = sbox[mixed0 & 0xff] & 0xff ^ (sbox[mixed1 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sbox[mixed2 >> 16 & 0xff] & 0xff) << 16 ^ sbox[mixed3 >>> 24] << 24 ^ roundKeys[last + 0];
                            block1 = sbox[mixed1 & 0xff] & 0xff ^ (sbox[mixed2 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sbox[mixed3 >> 16 & 0xff] & 0xff) << 16 ^ sbox[mixed0 >>> 24] << 24 ^ roundKeys[last + 1];
                            block2 = sbox[mixed2 & 0xff] & 0xff ^ (sbox[mixed3 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sbox[mixed0 >> 16 & 0xff] & 0xff) << 16 ^ sbox[mixed1 >>> 24] << 24 ^ roundKeys[last + 2];
                            block3 = sbox[mixed3 & 0xff] & 0xff ^ (sbox[mixed0 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sbox[mixed1 >> 16 & 0xff] & 0xff) << 16 ^ sbox[mixed2 >>> 24] << 24 ^ roundKeys[last + 3];
                        }
                        // If transforming a char throws, charPass is already 3, so the retry pass
                        // leaves that char unchanged and still advances index.
                        int charPass = 0;
                        Exception charFailure = null;
                        while (true) {
                            if (charPass == 0) {
                                try {
                                    charPass = 3;
                                    // Even positions take the upper 16 bits of a block word and
                                    // odd positions the lower 16; the char cast keeps 16 bits.
                                    // Example: index 5 XORs with the low half of block2. Because
                                    // this is XOR, running the result through d again with the
                                    // same frame hash restores the input.
                                    switch (index % 8) {
                                        case 0:
                                            chars[index] = (char) (block0 >> 16 ^ chars[index]);
                                            break;
                                        case 1:
                                            chars[index] = (char) (block0 ^ chars[index]);
                                            break;
                                        case 2:
                                            chars[index] = (char) (block1 >> 16 ^ chars[index]);
                                            break;
                                        case 3:
                                            chars[index] = (char) (block1 ^ chars[index]);
                                            break;
                                        case 4:
                                            chars[index] = (char) (block2 >> 16 ^ chars[index]);
                                            break;
                                        case 5:
                                            chars[index] = (char) (block2 ^ chars[index]);
                                            break;
                                        case 6:
                                            chars[index] = (char) (block3 >> 16 ^ chars[index]);
                                            break;
                                        case 7:
                                            chars[index] = (char) (block3 ^ chars[index]);
                                            break;
                                        default:
                                            break;
                                    }
                                } catch (Exception caught) {
                                    charFailure = caught;
                                    continue;
                                }
                            } else {
                                Exception lastCharFailure = charFailure;
                            }
                            index++;
                            break;
                        }
                    }
                } catch (Exception caught) {
                    // On an exception, the retry pass skips to the return, which yields the chars
                    // transformed up to that point.
                    failure = caught;
                    continue;
                }
            } else {
                Exception lastFailure = failure;
            }
            return new String(chars);
        }
    }

    /**
     * Same rotation as rotateRight; the second key expansion uses this one.
     */
    private static final int rotateRight2(int value, int distance) {
        int unusedIndex = 0;
        int original = value;
        int result = distance;
        int high = result + original >> 24;
        if (0 == 0) {
            int marker = 3;
            result = value >>> distance | value << -distance;
        } else {
            Object ignored = null;
            int marker = 0;
            if (marker == 0) {
                marker++;
                result = original + high;
            } else {
                Object ignoredToo = null;
            }
        }
        return result;
    }

    /**
     * Same per-byte substitution and fallback path as subWord, applied to the second S-box.
     */
    private static final int subWordAlt(byte[] sbox, int word) {
        int unusedIndex = 0;
        int result = sbox[14] << 16;
        int attempt = 0;
        Exception failure = null;
        while (true) {
            if (attempt != 0) {
                Exception lastFailure = failure;
                int retry = 0;
                Exception retryFailure = null;
                while (retry == 0) {
                    try {
                        retry = 2;
                        return sbox[word & 0x7f] >> 8;
                    } catch (Exception caught) {
                        retryFailure = caught;
                    }
                }
                Exception lastRetryFailure = retryFailure;
                return result;
            }
            try {
                attempt = 3;
                result = sbox[word & 0xff] & 0xff | (sbox[word >> 8 & 0xff] & 0xff) << 8
                        | (sbox[word >> 16 & 0xff] & 0xff) << 16 | sbox[word >> 24 & 0xff] << 24;
                return result;
            } catch (Exception caught) {
                failure = caught;
            }
        }
    }

    // Builds the S-box, T-tables and expanded key of the second string cipher.
    // The name of this method is part of the stack-trace hash lookup and must not change.
    private static final void vygFAIv31020() {
        int unusedIndex = 0;
        int unusedOffset = 0;
        // The table construction from here to the round constants matches Iuytou11114 step for
        // step, so both S-boxes and T-table sets are built by identical code.
        int[] powers = new int[256];
        byte[] sbox = new byte[256];
        int[] table0 = new int[256];
        int[] table1 = new int[256];
        int[] table2 = new int[256];
        int[] table3 = new int[256];
        int[] roundConstants = new int[30];
        long unusedMax = Long.MAX_VALUE;
        int power = 1;
        for (int n = 0; n < 256; n++) {
            powers[n] = power;
            // Multiplies power by 3 in GF(2^8), as in the first builder.
            power ^= power << 1 ^ (power >>> 7) * 283;
        }
        sbox[0] = 99;
        int tablePass = 0;
        Exception tableFailure = null;
        while (true) {
            if (tablePass != 0) {
                Exception lastTableFailure = tableFailure;
                break;
            }
            try {
                tablePass = 2;
                for (int n = 0; n < 255; n++) {
                    int inverse = powers[255 - n];
                    int spread = inverse | inverse << 8;
                    // Inverse from the power table, then the affine step, exactly as for the first
                    // S-box.
                    sbox[powers[n]] = (byte) (spread ^ (spread >> 4 ^ spread >> 5 ^ spread >> 6 ^ spread >> 7) ^ 0x63);
                }
                for (int n = 0; n < 256; n++) {
                    int value = sbox[n] & 0xff;
                    int doubled = value << 1 ^ (value >>> 7) * 283;
                    int column = ((value ^ doubled) << 24 ^ value << 16 ^ value << 8 ^ doubled) & ~0;
                    table0[n] = column;
                    // Rotations of the column by 8, 16 and 24 bits, matching table1 to table3 of
                    // the first set.
                    table1[n] = column << 8 | column >>> -8;
                    table2[n] = column << 16 | column >>> -16;
                    table3[n] = column << 24 | column >>> -24;
                }
                int rcon = 1;
                for (int n = 0; n < 30; n++) {
                    roundConstants[n] = rcon;
                    rcon = rcon << 1 ^ (rcon >>> 7) * 283;
                }
            } catch (Exception caught) {
                tableFailure = caught;
                continue;
            }
            break;
        }
        // 128-bit cipher key, split across the try and finally blocks
        byte[] key = new byte[16];
        int keyPass = 0;
        Exception keyFailure = null;
        try {
            while (true) {
                if (keyPass != 0) {
                    Exception lastKeyFailure = keyFailure;
                    Exception failureCopy = lastKeyFailure;
                    break;
                }
                try {
                    keyPass++;
                    // The key bytes are again split across the try and its finally, so all sixteen
                    // are assigned.
                    key[0] = 0;
                    key[1] = 0;
                    key[2] = 0;
                    key[3] = 0;
                    key[4] = 0;
                    key[5] = 0;
                    key[6] = 0;
                    key[7] = 0;
                    break;
                } catch (Exception caught) {
                    keyFailure = caught;
                }
            }
        } finally {
            key[8] = 0;
            key[9] = 0;
            key[10] = 0;
            key[11] = 0;
            key[12] = 0;
            key[13] = 0;
            key[14] = 0;
            key[15] = 0;
        }
        int keyWords = 4;
        int rounds = keyWords + 6;
        // 44 words for ten rounds, as before.
        int[] roundKeys = new int[(rounds + 1) * 4];
        int expandPass = 0;
        Exception expandFailure = null;
        expand: while (true) {
            if (expandPass != 0) {
                Exception lastExpandFailure = expandFailure;
                break;
            }
            int word;
            int offset;
            try {
                expandPass += 3;
                word = 0;
                offset = 0;
            } catch (Exception caught) {
                expandFailure = caught;
                continue;
            }
            // Loads four key words one per pass, then expands the rest and leaves with break load.
            load: while (true) {
                int loadPass = 0;
                Exception loadFailure = null;
                try {
                    while (true) {
                        if (loadPass == 0) {
                            try {
                                loadPass += 3;
                                if (offset < 16) {
                                    roundKeys[(word >> 2) * 4 + word & 3] = key[offset] & 0xff | (key[offset + 1] & 0xff) << 8
                                            | (key[offset + 2] & 0xff) << 16 | key[offset + 3] << 24;
                                    offset += 4;
                                    word++;
                                    break;
                                }
                            } catch (Exception caught) {
                                loadFailure = caught;
                                continue;
                            }
                        } else {
                            Exception lastLoadFailure = loadFailure;
                        }
                        int totalWords = rounds + 1 << 2;
                        for (int n = keyWords; n < totalWords; n++) {
                            int temp = roundKeys[(n - 1 >> 2) * 4 + (n - 1 & 3)];
                            if (n % keyWords == 0) {
                                // Every fourth word is rotated with rotateRight2, substituted with
                                // subWordAlt, and XORed with round constant n / 4 - 1.
                                temp = subWordAlt(sbox, rotateRight2(temp, 8)) ^ roundConstants[n / keyWords - 1];
                            } else if (keyWords > 6 && n % keyWords == 4) {
                                temp = subWordAlt(sbox, temp);
                            }
                            // Word n = word n - 4 XOR temp.
                            roundKeys[(n >> 2) * 4 + (n & 3)] = roundKeys[(n - keyWords >> 2) * 4 + (n - keyWords & 3)] ^ temp;
                        }
                        break load;
                    }
                } catch (Exception caught) {
                    expandFailure = caught;
                    continue expand;
                }
            }
            break;
        }
        // The nonce differs from the first set, so the two decoders produce different keystreams
        // for the same frame hash.
        int[] nonce = new int[4];
        nonce[0] = 1690132798;
        nonce[1] = 843669677;
        nonce[2] = 1556951675;
        nonce[3] = -1510916472;
        Object[] tables = new Object[8];
        // Fallback depth 2 until pGfceBb records a match; slot 7 must hold an Integer because
        // kBjBFmmyj casts it.
        tables[7] = 2;
        tables[0] = sbox;
        tables[1] = table0;
        tables[2] = table1;
        tables[3] = table2;
        tables[4] = table3;
        tables[5] = roundKeys;
        tables[6] = nonce;
        // The array is published before pGfceBb runs, because pGfceBb writes slot 7 through this
        // field.
        cipherTablesAlt = tables;
        pGfceBb();
    }

    // Stores in slot 7 the stack depth of the frame whose class and method name hash matches.
    // The name of this method is part of the stack-trace hash lookup and must not change.
    private static final void pGfceBb() {
        int unusedIndex = 0;
        int unusedOffset = 0;
        // An exception escaping the scan makes the retry pass store 3 in slot 7.
        int pass = 0;
        Exception failure = null;
        while (true) {
            if (pass != 0) {
                Exception lastFailure = failure;
                cipherTablesAlt[7] = 3;
                return;
            }
            try {
                pass = 2;
                StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
                int length = stackTrace.length;
                // This target hash differs from the one IBvzrIv searches for, so each decoder may
                // record a different depth.
                int targetHash = -838728004;
                for (int depth = 1; depth < length; depth++) {
                    StringBuilder builder = new StringBuilder();
                    int framePass = 0;
                    Exception frameFailure = null;
                    try {
                        while (true) {
                            // Reached only after a failed name append; slot 7 gets 4 and the
                            // finally still compares the builder.
                            if (framePass != 0) {
                                Exception lastFrameFailure = frameFailure;
                                Exception failureCopy = lastFrameFailure;
                                cipherTablesAlt[7] = 4;
                                break;
                            }
                            try {
                                framePass = 2;
                                builder = builder.append(stackTrace[depth].getClassName())
                                        .append(stackTrace[depth].getMethodName());
                                break;
                            } catch (Exception caught) {
                                frameFailure = caught;
                            }
                        }
                    } finally {
                        // The first matching frame sets slot 7 to its depth and ends the scan;
                        // with no match, slot 7 keeps 2 or 4.
                        if (builder.toString().hashCode() == targetHash) {
                            cipherTablesAlt[7] = depth;
                            return;
                        }
                    }
                }
            } catch (Exception caught) {
                failure = caught;
                continue;
            }
            return;
        }
    }

    // Decrypts a string with AES in output-feedback mode; the initial block is derived from
    // the class and method name of a frame on the calling stack.
    static final String kBjBFmmyj(String s) {
        int unusedIndex = 0;
        int unusedOffset = 0;
        // The tables are built on first use and then reused from cipherTablesAlt.
        if (cipherTablesAlt == null) {
            vygFAIv31020();
        }
        // The stored index is applied to a fresh trace here, so the hash depends on the frame at
        // that depth when kBjBFmmyj runs; the index must lie inside the trace.
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        int hashCode = (stackTrace[((Integer) cipherTablesAlt[7]).intValue()].getClassName()
                + stackTrace[((Integer) cipherTablesAlt[7]).intValue()].getMethodName()).hashCode();
        int[] nonce = (int[]) cipherTablesAlt[6];
        // hash ^ nonce forms the initial vector, as in d but with the second nonce.
        int block0 = hashCode ^ nonce[0];
        int block1 = hashCode ^ nonce[1];
        int block2 = hashCode ^ nonce[2];
        int block3 = hashCode ^ nonce[3];
        int[] roundKeys = (int[]) cipherTablesAlt[5];
        int[] table0 = (int[]) cipherTablesAlt[1];
        int[] table1 = (int[]) cipherTablesAlt[2];
        int[] table2 = (int[]) cipherTablesAlt[3];
        int[] table3 = (int[]) cipherTablesAlt[4];
        byte[] sbox = (byte[]) cipherTablesAlt[0];
        // Decodes a copy of s; a null s throws here, and an empty s is returned empty.
        char[] chars = s.toCharArray();
        int pass = 0;
        Exception failure = null;
        while (true) {
            if (pass == 0) {
                try {
                    pass = 1;
                    int length = chars.length;
                    int index = 0;
                    while (index < length) {
                        // A new keystream block is produced at every index divisible by 8 by
                        // encrypting the previous block in place.
                        if (index % 8 == 0) {
                            int unusedOut0 = 0;
                            int unusedOut1 = 0;
                            int unusedOut2 = 0;
                            int unusedOut3 = 0;
                            int state0 = block0 ^ roundKeys[0];
                            int state1 = block1 ^ roundKeys[1];
                            int state2 = block2 ^ roundKeys[2];
                            int state3 = block3 ^ roundKeys[3];
                            int round;
                            int next;
                            // Two rounds per iteration with words 4 to 35; round ends at 36.
                            for (round = 4; round < 36; round = next + 4) {
                                int mixed0 = table0[state0 & 0xff] ^ table1[state1 >> 8 & 0xff] ^ table2[state2 >> 16 & 0xff]
                                        ^ table3[state3 >>> 24] ^ roundKeys[round];
                                int mixed1 = table0[state1 & 0xff] ^ table1[state2 >> 8 & 0xff] ^ table2[state3 >> 16 & 0xff]
                                        ^ table3[state0 >>> 24] ^ roundKeys[round + 1];
                                int mixed2 = table0[state2 & 0xff] ^ table1[state3 >> 8 & 0xff] ^ table2[state0 >> 16 & 0xff]
                                        ^ table3[state1 >>> 24] ^ roundKeys[round + 2];
                                int mixed3 = table0[state3 & 0xff] ^ table1[state0 >> 8 & 0xff] ^ table2[state1 >> 16 & 0xff]
                                        ^ table3[state2 >>> 24] ^ roundKeys[round + 3];
                                next = round + 4;
                                state0 = table0[mixed0 & 0xff] ^ table1[mixed1 >> 8 & 0xff] ^ table2[mixed2 >> 16 & 0xff] ^ table3[mixed3 >>> 24]
                                        ^ roundKeys[next];
                                state1 = table0[mixed1 & 0xff] ^ table1[mixed2 >> 8 & 0xff] ^ table2[mixed3 >> 16 & 0xff] ^ table3[mixed0 >>> 24]
                                        ^ roundKeys[next + 1];
                                state2 = table0[mixed2 & 0xff] ^ table1[mixed3 >> 8 & 0xff] ^ table2[mixed0 >> 16 & 0xff] ^ table3[mixed1 >>> 24]
                                        ^ roundKeys[next + 2];
                                state3 = table0[mixed3 & 0xff] ^ table1[mixed0 >> 8 & 0xff] ^ table2[mixed1 >> 16 & 0xff] ^ table3[mixed2 >>> 24]
                                        ^ roundKeys[next + 3];
                            }
                            // Round 9 with words 36 to 39.
                            int mixed0 = table0[state0 & 0xff] ^ table1[state1 >> 8 & 0xff] ^ table2[state2 >> 16 & 0xff] ^ table3[state3 >>> 24]
                                    ^ roundKeys[round];
                            int mixed1 = table0[state1 & 0xff] ^ table1[state2 >> 8 & 0xff] ^ table2[state3 >> 16 & 0xff] ^ table3[state0 >>> 24]
                                    ^ roundKeys[round + 1];
                            int mixed2 = table0[state2 & 0xff] ^ table1[state3 >> 8 & 0xff] ^ table2[state0 >> 16 & 0xff] ^ table3[state1 >>> 24]
                                    ^ roundKeys[round + 2];
                            int mixed3 = table0[state3 & 0xff] ^ table1[state0 >> 8 & 0xff] ^ table2[state1 >> 16 & 0xff] ^ table3[state2 >>> 24]
                                    ^ roundKeys[round + 3];
                            // Final round, using S-box bytes without MixColumns and words 40 to
                            // 43.
                            int last = round + 4;
                            block0 = sbox[mixed0 & 0xff] & 0xff ^ (sbox[mixed1 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sbox[mixed2 >> 16 & 0xff] & 0xff) << 16 ^ sbox[mixed3 >>> 24] << 24 ^ roundKeys[last + 0];
                            block1 = sbox[mixed1 & 0xff] & 0xff ^ (sbox[mixed2 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sbox[mixed3 >> 16 & 0xff] & 0xff) << 16 ^ sbox[mixed0 >>> 24] << 24 ^ roundKeys[last + 1];
                            block2 = sbox[mixed2 & 0xff] & 0xff ^ (sbox[mixed3 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sbox[mixed0 >> 16 & 0xff] & 0xff) << 16 ^ sbox[mixed1 >>> 24] << 24 ^ roundKeys[last + 2];
                            block3 = sbox[mixed3 & 0xff] & 0xff ^ (sbox[mixed0 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sbox[mixed1 >> 16 & 0xff] & 0xff) << 16 ^ sbox[mixed2 >>> 24] << 24 ^ roundKeys[last + 3];
                        }
                        int charPass = 0;
                        Exception charFailure = null;
                        while (true) {
                            if (charPass == 0) {
                                try {
                                    charPass = 3;
                                    // Same 16-bit slicing as in d: an even index takes the upper
                                    // half of a word, an odd index the lower half.
                                    switch (index % 8) {
                                        case 0:
                                            chars[index] = (char) (block0 >> 16 ^ chars[index]);
                                            break;
                                        case 1:
                                            chars[index] = (char) (block0 ^ chars[index]);
                                            break;
                                        case 2:
                                            chars[index] = (char) (block1 >> 16 ^ chars[index]);
                                            break;
                                        case 3:
                                            chars[index] = (char) (block1 ^ chars[index]);
                                            break;
                                        case 4:
                                            chars[index] = (char) (block2 >> 16 ^ chars[index]);
                                            break;
                                        case 5:
                                            chars[index] = (char) (block2 ^ chars[index]);
                                            break;
                                        case 6:
                                            chars[index] = (char) (block3 >> 16 ^ chars[index]);
                                            break;
                                        case 7:
                                            chars[index] = (char) (block3 ^ chars[index]);
                                            break;
                                        default:
                                            break;
                                    }
                                } catch (Exception caught) {
                                    charFailure = caught;
                                    continue;
                                }
                            } else {
                                Exception lastCharFailure = charFailure;
                            }
                            index++;
                            break;
                        }
                    }
                } catch (Exception caught) {
                    // On an exception, the retry pass returns the chars as transformed so far.
                    failure = caught;
                    continue;
                }
            } else {
                Exception lastFailure = failure;
            }
            // Builds the result from the transformed copy; a second pass with the same frame hash
            // reverses it.
            return new String(chars);
        }
    }
}
