/*
 * Turns a string into another of the same length by XORing its 16-bit chars with a keystream from
 * an AES-128 block cipher. On first use initTables builds the S-box, the four round tables, the
 * round constants and the expanded key, stores them in decodeTables, then has findCallerIndex pick
 * which stack frame names the caller. Each decrypt call hashes that frame's class and method
 * names, mixes the hash with fixed words into a 128-bit state and repeatedly enciphers the state,
 * so the same input decodes differently for different callers. Since the keystream is only XORed
 * in, applying the same transform twice with the same caller gives back the input.
 */
package com.dorbefen.locationmanager.logger;

/**
 * Decodes string constants with an AES keystream seeded from the calling class and method.
 */
public class StringDecoder {
    /**
     * Slots: 0 S-box, 1 to 4 round tables, 5 key schedule, 6 mixing words, 7 stack frame index;
     * stays null until the first decrypt call.
     */
    private static Object[] decodeTables;

    private static final int rotateWordRight(int word, int bits) {
        // Java masks int shift distances to five bits, so shifting left by -bits shifts by 32 -
        // bits; e.g. bits 8 shifts left by 24.
        return word >>> bits | (word << (-bits));
    }

    /**
     * Substitute 32-bit word with four S-boxes.
     */
    private static final int subWord(byte[] sBox, int word) {
        int result = 0;
        try {
            // Low three bytes are masked with 0xff to stop sign extension; the top byte needs no
            // mask because its sign bits are shifted out.
            result = (sBox[word & 0xff] & 0xff)
                    | ((sBox[(word >> 8) & 0xff] & 0xff) << 8)
                    | ((sBox[(word >> 16) & 0xff] & 0xff) << 16)
                    | ((sBox[(word >> 24) & 0xff]) << 24);
        } catch (Exception e) {
            result = sBox[word & 0x7f] >> 8;
        }

        return result;
    }

    /**
     * Generate the S-box, round tables, round constants and key schedule.
     */
    private static final void initTables() {
        // Generate multiplicative inverse field s-box
        final int[] expTable = new int[256];
        final byte[] sBox = new byte[256];
        final int[] te0 = new int[256];
        final int[] te1 = new int[256];
        final int[] te2 = new int[256];
        final int[] te3 = new int[256];
        final int[] rcon = new int[30];

        // Fills expTable with successive powers of 3 in GF(2^8): e doubled with 0x11b reduction,
        // XORed with e, gives 3e, so the table starts 1, 3, 5, 15.
        int e2d = 1;
        for (int i = 0; i < 256; i++) {
            expTable[i] = e2d;
            int tmp = (e2d << 1) ^ ((e2d >>> 7) * 0x11b);
            e2d ^= tmp;
        }

        // Zero has no inverse, so its entry is set directly; for the others expTable[255 - i] is
        // the inverse of expTable[i], then the affine step runs through a doubled 16-bit copy,
        // e.g. i = 0 gives 1, 0x101, 0x11f, 0x17c, stored as byte 0x7c.
        sBox[0] = (byte) 0x63;
        for (int i = 0; i < 255; i++) {
            int sBoxVal = expTable[255 - i];
            sBoxVal |= sBoxVal << 8;
            sBoxVal ^= (sBoxVal >> 4) ^ (sBoxVal >> 5) ^ (sBoxVal >> 6) ^ (sBoxVal >> 7);
            sBoxVal ^= 0x63;
            sBox[expTable[i]] = (byte) sBoxVal;
        }

        // Generate expanded four cipher tables
        for (int i = 0; i < 256; i++) {
            // tmp is 2s and tmp2 is 3s in the field, so each te0 word packs one MixColumns column
            // for byte s; te1 to te3 are the same word rotated by one, two and three bytes.
            int s = sBox[i] & 0xff;
            int tmp = (s << 1) ^ ((s >>> 7) * 0x11b);
            int tmp2 = tmp ^ s;
            int te0Word = (tmp2 << 24) | (s << 16) | (s << 8) | tmp;

            te0[i] = te0Word;
            te1[i] = (te0Word << 8) | (te0Word >>> 24);
            te2[i] = (te0Word << 16) | (te0Word >>> 16);
            te3[i] = (te0Word << 24) | (te0Word >>> 8);
        }

        // 8-bit exponent
        int exp = 1;

        // Generate round constants
        for (int i = 0; i < 30; i++) {
            // Powers of 2 in GF(2^8) (1, 2, 4 up to 0x80, then 0x1b); key expansion reads only the
            // first ten.
            rcon[i] = exp;
            exp = (exp << 1) ^ ((exp >>> 7) * 0x11b);
        }

        // Cipher key
        final byte[] key = new byte[16];

        try {
            key[0] = 0;
            key[1] = 0;
            key[2] = 0;
            key[3] = 0;
            key[4] = 0;
            key[5] = 0;
            key[6] = 0;
            key[7] = 0;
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

        // Expanding the key
        // ---

        final int columns = 4; // key size in 32-bit words
        final int keyLength = 16;
        // Gives 4 + 4 + 2 = 10 rounds and a schedule of 4 * 11 = 44 words.
        final int rounds = (keyLength >> 2) + columns + 2;

        final int[] keySchedule = new int[columns * (rounds + 1)];

        int keyWord = 0;
        int bytes = 0;

        // "Copy" key to workarea
        while (bytes < keyLength) {
            keySchedule[(keyWord >> 2) * 4 + keyWord & 0x3] = key[bytes] & 0xff
                    | (key[bytes + 1] & 0xff) << 8
                    | (key[bytes + 2] & 0xff) << 16
                    | (key[bytes + 3]) << 24;
            // Key bytes are packed little-endian, four per word.
            bytes += 4;
            keyWord++;
        }

        // Key expansion
        final int max = keySchedule.length;
        int idx = columns;

        while (idx < max) {
            // Each new word is the word four places back XOR the previous word, transformed at
            // every fourth index.
            int kWord = keySchedule[(idx - 1 >> 2) * 4 + (idx - 1 & 0x3)];
            if ((idx % columns) == 0) {
                // With little-endian packing, a right rotation by 8 equals AES RotWord; the round
                // constant index runs from 0 at idx 4 to 9 at idx 40.
                kWord = subWord(sBox, rotateWordRight(kWord, 8)) ^ rcon[(idx / columns) - 1];
            } else if ((columns > 6) && ((idx % columns) == 4)) {
                kWord = subWord(sBox, kWord);
            }
            keySchedule[(idx >> 2) * 4 + (idx & 0x3)] = keySchedule[(idx - columns >> 2) * 4 + (idx - columns & 0x3)] ^ kWord;
            idx++;
        }

        final int[] wr = new int[]{-1754910769, 63543423, -1507396976, 153047368};

        // Slot 7 starts at 2 and keeps that value unless findCallerIndex finds a matching frame.
        decodeTables = new Object[]{sBox, te0, te1, te2, te3, keySchedule, wr, 2};
        findCallerIndex();
    }

    /**
     * Finds the stack frame index whose class and method name hash marks the caller.
     */
    private static final void findCallerIndex() {
        final int callerHash = -1464907369;

        try {
            StackTraceElement[] steArray = Thread.currentThread().getStackTrace();
            final int len = steArray.length;

            // Frame 0 is skipped; the first frame whose class plus method name hashes to
            // callerHash is kept, a failing name read writes 4 and a failing stack walk writes 3.
            for (int i = 1; i < len; i++) {
                StringBuilder builder = new StringBuilder();
                try {
                    builder = builder.append(steArray[i].getClassName()).append(steArray[i].getMethodName());
                } catch (Exception e) {
                    decodeTables[7] = 4;
                } finally {
                    if (builder.toString().hashCode() == callerHash) {
                        decodeTables[7] = i;
                        return;
                    }
                }
            }
        } catch (Exception e) {
            decodeTables[7] = 3;
        }
    }

    final static String decrypt(String object) {
        if (decodeTables == null) {
            initTables();
        }

        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // The frame chosen by slot 7 supplies the only per-call input besides the text, so moving
        // a call to another class or method changes what it decodes to.
        int callerHash = (stackTrace[(int) decodeTables[7]].getClassName() + stackTrace[(int) decodeTables[7]].getMethodName()).hashCode();
        int[] wr = (int[]) decodeTables[6];

        // The hash is XORed into all four mixing words to form the first 128-bit state.
        int x0 = callerHash ^ wr[0];
        int x1 = callerHash ^ wr[1];
        int x2 = callerHash ^ wr[2];
        int x3 = callerHash ^ wr[3];

        final int[] keySchedule = (int[]) decodeTables[5];
        final int[] te0 = (int[]) decodeTables[1];
        final int[] te1 = (int[]) decodeTables[2];
        final int[] te2 = (int[]) decodeTables[3];
        final int[] te3 = (int[]) decodeTables[4];
        final byte[] sBox = (byte[]) decodeTables[0];

        char[] block = object.toCharArray();

        // One enciphered block gives 128 bits, enough for eight 16-bit chars, so the state is
        // enciphered again every eight chars and replaced by its own output.
        for (int i = 0, len = block.length; i < len; i++) {
            // Every 8 chars, encrypt the state to produce the next keystream block
            if (i % 8 == 0) {
                int r;
                // Round key words 0 to 3 are added first; the loop then runs at r = 4, 12, 20 and
                // 28, two table rounds each, for eight rounds.
                int r0 = x0 ^ keySchedule[0];
                int r1 = x1 ^ keySchedule[1];
                int r2 = x2 ^ keySchedule[2];
                int r3 = x3 ^ keySchedule[3];

                for (r = 4; r < 36; r += 8) {
                    int t0 = te0[r0 & 0xff] ^ te1[(r1 >> 8) & 0xff] ^ te2[(r2 >> 16) & 0xff] ^ te3[r3 >>> 24] ^ keySchedule[r];
                    int t1 = te0[r1 & 0xff] ^ te1[(r2 >> 8) & 0xff] ^ te2[(r3 >> 16) & 0xff] ^ te3[r0 >>> 24] ^ keySchedule[r + 1];
                    int t2 = te0[r2 & 0xff] ^ te1[(r3 >> 8) & 0xff] ^ te2[(r0 >> 16) & 0xff] ^ te3[r1 >>> 24] ^ keySchedule[r + 2];
                    int t3 = te0[r3 & 0xff] ^ te1[(r0 >> 8) & 0xff] ^ te2[(r1 >> 16) & 0xff] ^ te3[r2 >>> 24] ^ keySchedule[r + 3];

                    r0 = te0[t0 & 0xff] ^ te1[(t1 >> 8) & 0xff] ^ te2[(t2 >> 16) & 0xff] ^ te3[t3 >>> 24] ^ keySchedule[r + 4];
                    r1 = te0[t1 & 0xff] ^ te1[(t2 >> 8) & 0xff] ^ te2[(t3 >> 16) & 0xff] ^ te3[t0 >>> 24] ^ keySchedule[r + 5];
                    r2 = te0[t2 & 0xff] ^ te1[(t3 >> 8) & 0xff] ^ te2[(t0 >> 16) & 0xff] ^ te3[t1 >>> 24] ^ keySchedule[r + 6];
                    r3 = te0[t3 & 0xff] ^ te1[(t0 >> 8) & 0xff] ^ te2[(t1 >> 16) & 0xff] ^ te3[t2 >>> 24] ^ keySchedule[r + 7];
                }

                // Ninth round, using key words 36 to 39.
                int t0 = te0[r0 & 0xff] ^ te1[(r1 >> 8) & 0xff] ^ te2[(r2 >> 16) & 0xff] ^ te3[r3 >>> 24] ^ keySchedule[r];
                int t1 = te0[r1 & 0xff] ^ te1[(r2 >> 8) & 0xff] ^ te2[(r3 >> 16) & 0xff] ^ te3[r0 >>> 24] ^ keySchedule[r + 1];
                int t2 = te0[r2 & 0xff] ^ te1[(r3 >> 8) & 0xff] ^ te2[(r0 >> 16) & 0xff] ^ te3[r1 >>> 24] ^ keySchedule[r + 2];
                int t3 = te0[r3 & 0xff] ^ te1[(r0 >> 8) & 0xff] ^ te2[(r1 >> 16) & 0xff] ^ te3[r2 >>> 24] ^ keySchedule[r + 3];
                r = r + 4;

                // Perform transformation without mix columns
                x0 = (sBox[t0 & 0xff] & 0xff) ^ ((sBox[(t1 >> 8) & 0xff] & 0xff) << 8) ^ ((sBox[(t2 >> 16) & 0xff] & 0xff) << 16) ^ (sBox[t3 >>> 24] << 24) ^ keySchedule[r + 0];
                x1 = (sBox[t1 & 0xff] & 0xff) ^ ((sBox[(t2 >> 8) & 0xff] & 0xff) << 8) ^ ((sBox[(t3 >> 16) & 0xff] & 0xff) << 16) ^ (sBox[t0 >>> 24] << 24) ^ keySchedule[r + 1];
                x2 = (sBox[t2 & 0xff] & 0xff) ^ ((sBox[(t3 >> 8) & 0xff] & 0xff) << 8) ^ ((sBox[(t0 >> 16) & 0xff] & 0xff) << 16) ^ (sBox[t1 >>> 24] << 24) ^ keySchedule[r + 2];
                x3 = (sBox[t3 & 0xff] & 0xff) ^ ((sBox[(t0 >> 8) & 0xff] & 0xff) << 8) ^ ((sBox[(t1 >> 16) & 0xff] & 0xff) << 16) ^ (sBox[t2 >>> 24] << 24) ^ keySchedule[r + 3];
            }

            // Even positions take the high 16 bits and odd ones the low 16 bits of word (i % 8) /
            // 2; e.g. i = 10 gives 2 and uses x1 >> 16, and the char cast keeps the low 16 bits.
            switch (i % 8) {
                case 0:
                    block[i] = (char) (x0 >> 16 ^ block[i]);
                    break;
                case 1:
                    block[i] = (char) (x0 ^ block[i]);
                    break;
                case 2:
                    block[i] = (char) (x1 >> 16 ^ block[i]);
                    break;
                case 3:
                    block[i] = (char) (x1 ^ block[i]);
                    break;
                case 4:
                    block[i] = (char) (x2 >> 16 ^ block[i]);
                    break;
                case 5:
                    block[i] = (char) (x2 ^ block[i]);
                    break;
                case 6:
                    block[i] = (char) (x3 >> 16 ^ block[i]);
                    break;
                case 7:
                    block[i] = (char) (x3 ^ block[i]);
                    break;
                default:
                    break;
            }
        }

        return new String(block);
    }
}
