/*
 * Unmasks strings per calling site: decode takes the hash of one stack frame's class and method
 * name, XORs it into four fixed words to form a 128-bit block, encrypts that block repeatedly with
 * AES-128 through lookup tables, and XORs each 16-bit half of the result into consecutive chars.
 * The first decode call runs initialize, which builds the S-box, the round tables and the round
 * keys, records the caller's stack depth, and keeps all of it in the shared state array. Because
 * the mask is a plain XOR, decoding the output again from the same call site returns the input.
 */
package com.dorbefen.locationmanager.adapter;

public class TSCallback$BackgroundGeolocation$3 {
    // [0] S-box, [1..4] round tables, [5] round keys, [6] initial counter, [7] caller stack depth
    private static Object[] state;

    /**
     * Java uses only the low five bits of a shift count, so value << -8 is value << 24.
     */
    private static final int rotateRight(int value, int distance) {
        return value >>> distance | value << -distance;
    }

    // Applies the S-box to each byte of the word.
    private static final int subWord(byte[] sbox, int word) {
        // Only the top byte is left sign-extended, which does no harm because shifting it left by
        // 24 drops the extra bits.
        return sbox[word & 0xff] & 0xff | (sbox[word >> 8 & 0xff] & 0xff) << 8 | (sbox[word >> 16 & 0xff] & 0xff) << 16
                | sbox[word >> 24 & 0xff] << 24;
    }

    /**
     * All tables are filled before the single assignment to state, so they are complete by the
     * time decode sees state as non-null.
     */
    private static final void initialize() {
        int[] powers = new int[256];
        byte[] sbox = new byte[256];
        int[] table0 = new int[256];
        int[] table1 = new int[256];
        int[] table2 = new int[256];
        int[] table3 = new int[256];
        int[] rcon = new int[30];

        // Powers of 3 in GF(2^8)
        int x = 1;
        for (int i = 0; i < 256; i++) {
            powers[i] = x;
            // Multiplying by 3 is x ^ 2x. Doubling shifts left and XORs 283 (0x11B) when bit 7 was
            // set, for example 0x80 gives 0x80 ^ (0x100 ^ 0x11B) = 0x9B.
            x ^= x << 1 ^ (x >>> 7) * 283;
        }

        // Zero has no inverse, so its entry is set directly to the affine constant 0x63.
        sbox[0] = 99;
        for (int i = 0; i < 255; i++) {
            // 3 generates all 255 nonzero elements, so powers[255 - i] is the inverse of
            // powers[i]. For i = 0 it reads powers[255], which equals 1.
            int inverse = powers[255 - i];
            // Copying the byte into bits 8 to 15 lets the right shifts by 4 to 7 act as rotations
            // of the low byte. The byte cast keeps only those low 8 bits.
            int doubled = inverse | inverse << 8;
            sbox[powers[i]] = (byte) (doubled ^ (doubled >> 4 ^ doubled >> 5 ^ doubled >> 6 ^ doubled >> 7) ^ 0x63);
        }
        for (int i = 0; i < 256; i++) {
            int s = sbox[i] & 0xff;
            int s2 = s << 1 ^ (s >>> 7) * 283;
            // Packs the column 2s, s, s, 3s from the low byte up. table1 to table3 rotate it left
            // by 8, 16 and 24 bits, so one lookup per input byte covers each row position.
            int column = ((s ^ s2) << 24 ^ s << 16 ^ s << 8 ^ s2) & ~0;
            table0[i] = column;
            table1[i] = column << 8 | column >>> -8;
            table2[i] = column << 16 | column >>> -16;
            table3[i] = column << 24 | column >>> -24;
        }
        int r = 1;
        // For a 128-bit key only rcon[0..9] are read, since i / 4 - 1 peaks at 9 when i = 40.
        for (int i = 0; i < 30; i++) {
            rcon[i] = r;
            r = r << 1 ^ (r >>> 7) * 283;
        }

        byte[] key = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

        // Key expansion (128-bit key, 10 rounds)
        int keyWords = 4;
        int rounds = keyWords + 6;
        // 10 rounds need 11 round keys of four words each, 44 ints.
        int[] roundKeys = new int[(rounds + 1) * 4];
        int word = 0;
        for (int offset = 0; offset < 16; offset += 4) {
            // + binds tighter than &, so the index is (4 * (word >> 2) + word) & 3, which equals
            // word for words 0 to 3. Bytes are packed little-endian, matching the tables.
            roundKeys[(word >> 2) * 4 + word & 3] = key[offset] & 0xff | (key[offset + 1] & 0xff) << 8
                    | (key[offset + 2] & 0xff) << 16 | key[offset + 3] << 24;
            word++;
        }
        int totalWords = rounds + 1 << 2;
        for (int i = keyWords; i < totalWords; i++) {
            int temp = roundKeys[(i - 1 >> 2) * 4 + (i - 1 & 3)];
            if (i % keyWords == 0) {
                // Rotating a little-endian word right by 8 moves byte 1 into byte 0, the usual
                // one-byte rotation of the key schedule.
                temp = subWord(sbox, rotateRight(temp, 8)) ^ rcon[i / keyWords - 1];
            } else if (keyWords > 6 && i % keyWords == 4) {
                temp = subWord(sbox, temp);
            }
            roundKeys[(i >> 2) * 4 + (i & 3)] = roundKeys[(i - keyWords >> 2) * 4 + (i - keyWords & 3)] ^ temp;
        }

        int[] counter = new int[4];
        // XORed with the caller hash in decode. They are fixed, so the same frame name always
        // yields the same mask.
        counter[0] = -679723658;
        counter[1] = 697202573;
        counter[2] = -1695453645;
        counter[3] = 1538604766;

        Object[] values = new Object[8];
        // Set before state is published, so decode has an Integer to unbox even when no frame
        // matches.
        values[7] = 2;
        values[0] = sbox;
        values[1] = table0;
        values[2] = table1;
        values[3] = table2;
        values[4] = table3;
        values[5] = roundKeys;
        values[6] = counter;
        state = values;
        resolveCallerDepth();
    }

    // Finds the stack depth of the expected caller.
    private static final void resolveCallerDepth() {
        try {
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            int length = stackTrace.length;
            int expectedHash = -2098777956;
            // The search stops at the first frame whose class name plus method name hashes to
            // expectedHash. If no frame matches, state[7] keeps its fallback depth of 2.
            for (int i = 1; i < length; i++) {
                StringBuilder builder = new StringBuilder();
                try {
                    builder = builder.append(stackTrace[i].getClassName())
                            .append(stackTrace[i].getMethodName());
                } catch (Exception e) {
                    // The scan continues after this, so a later match still overwrites the 4.
                    state[7] = 4;
                }
                if (builder.toString().hashCode() == expectedHash) {
                    state[7] = i;
                    return;
                }
            }
        } catch (Exception e) {
            // Any failure in taking or walking the trace, for example a SecurityException, leaves
            // depth 3.
            state[7] = 3;
        }
    }

    /**
     * Returns a string of the same length as s. A null s throws from toCharArray, and an empty s
     * returns empty without encrypting a block.
     */
    static final String decode(String s) {
        if (state == null) {
            initialize();
        }
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // A single hash is XORed into all four words of the starting block.
        int hashCode = (stackTrace[((Integer) state[7]).intValue()].getClassName()
                + stackTrace[((Integer) state[7]).intValue()].getMethodName()).hashCode();
        int[] counter = (int[]) state[6];
        int block0 = hashCode ^ counter[0];
        int block1 = hashCode ^ counter[1];
        int block2 = hashCode ^ counter[2];
        int block3 = hashCode ^ counter[3];
        int[] roundKeys = (int[]) state[5];
        int[] table0 = (int[]) state[1];
        int[] table1 = (int[]) state[2];
        int[] table2 = (int[]) state[3];
        int[] table3 = (int[]) state[4];
        byte[] sbox = (byte[]) state[0];
        char[] cs = s.toCharArray();
        try {
            int length = cs.length;
            int i = 0;
            while (i < length) {
                // Every 8 chars the keystream block is encrypted again
                if (i % 8 == 0) {
                    int t0 = block0 ^ roundKeys[0];
                    int t1 = block1 ^ roundKeys[1];
                    int t2 = block2 ^ roundKeys[2];
                    int t3 = block3 ^ roundKeys[3];
                    int round;
                    int next;
                    // Each pass does two full rounds using round keys at round and round + 4.
                    // Passes with round = 4, 12, 20 and 28 cover rounds 1 to 8, and the loop exits
                    // with round = 36.
                    for (round = 4; round < 36; round = next + 4) {
                        int u0 = table0[t0 & 0xff] ^ table1[t1 >> 8 & 0xff] ^ table2[t2 >> 16 & 0xff]
                                ^ table3[t3 >>> 24] ^ roundKeys[round];
                        int u1 = table0[t1 & 0xff] ^ table1[t2 >> 8 & 0xff] ^ table2[t3 >> 16 & 0xff]
                                ^ table3[t0 >>> 24] ^ roundKeys[round + 1];
                        int u2 = table0[t2 & 0xff] ^ table1[t3 >> 8 & 0xff] ^ table2[t0 >> 16 & 0xff]
                                ^ table3[t1 >>> 24] ^ roundKeys[round + 2];
                        int u3 = table0[t3 & 0xff] ^ table1[t0 >> 8 & 0xff] ^ table2[t1 >> 16 & 0xff]
                                ^ table3[t2 >>> 24] ^ roundKeys[round + 3];
                        next = round + 4;
                        t0 = table0[u0 & 0xff] ^ table1[u1 >> 8 & 0xff] ^ table2[u2 >> 16 & 0xff] ^ table3[u3 >>> 24]
                                ^ roundKeys[next];
                        t1 = table0[u1 & 0xff] ^ table1[u2 >> 8 & 0xff] ^ table2[u3 >> 16 & 0xff] ^ table3[u0 >>> 24]
                                ^ roundKeys[next + 1];
                        t2 = table0[u2 & 0xff] ^ table1[u3 >> 8 & 0xff] ^ table2[u0 >> 16 & 0xff] ^ table3[u1 >>> 24]
                                ^ roundKeys[next + 2];
                        t3 = table0[u3 & 0xff] ^ table1[u0 >> 8 & 0xff] ^ table2[u1 >> 16 & 0xff] ^ table3[u2 >>> 24]
                                ^ roundKeys[next + 3];
                    }
                    // Round 9 uses round keys 36 to 39.
                    int u0 = table0[t0 & 0xff] ^ table1[t1 >> 8 & 0xff] ^ table2[t2 >> 16 & 0xff] ^ table3[t3 >>> 24]
                            ^ roundKeys[round];
                    int u1 = table0[t1 & 0xff] ^ table1[t2 >> 8 & 0xff] ^ table2[t3 >> 16 & 0xff] ^ table3[t0 >>> 24]
                            ^ roundKeys[round + 1];
                    int u2 = table0[t2 & 0xff] ^ table1[t3 >> 8 & 0xff] ^ table2[t0 >> 16 & 0xff] ^ table3[t1 >>> 24]
                            ^ roundKeys[round + 2];
                    int u3 = table0[t3 & 0xff] ^ table1[t0 >> 8 & 0xff] ^ table2[t1 >> 16 & 0xff] ^ table3[t2 >>> 24]
                            ^ roundKeys[round + 3];
                    int last = round + 4;
                    // The last round uses keys 40 to 43 and the S-box alone, because it has no
                    // column mixing.
                    block0 = sbox[u0 & 0xff] & 0xff ^ (sbox[u1 >> 8 & 0xff] & 0xff) << 8
                            ^ (sbox[u2 >> 16 & 0xff] & 0xff) << 16 ^ sbox[u3 >>> 24] << 24 ^ roundKeys[last + 0];
                    block1 = sbox[u1 & 0xff] & 0xff ^ (sbox[u2 >> 8 & 0xff] & 0xff) << 8
                            ^ (sbox[u3 >> 16 & 0xff] & 0xff) << 16 ^ sbox[u0 >>> 24] << 24 ^ roundKeys[last + 1];
                    block2 = sbox[u2 & 0xff] & 0xff ^ (sbox[u3 >> 8 & 0xff] & 0xff) << 8
                            ^ (sbox[u0 >> 16 & 0xff] & 0xff) << 16 ^ sbox[u1 >>> 24] << 24 ^ roundKeys[last + 2];
                    block3 = sbox[u3 & 0xff] & 0xff ^ (sbox[u0 >> 8 & 0xff] & 0xff) << 8
                            ^ (sbox[u1 >> 16 & 0xff] & 0xff) << 16 ^ sbox[u2 >>> 24] << 24 ^ roundKeys[last + 3];
                }
                try {
                    // Each word gives two chars, high half first. For i = 11, i % 8 = 3 takes the
                    // low half of block1 of the second block. The char cast drops any sign bits
                    // left by >> 16.
                    switch (i % 8) {
                        case 0:
                            cs[i] = (char) (block0 >> 16 ^ cs[i]);
                            break;
                        case 1:
                            cs[i] = (char) (block0 ^ cs[i]);
                            break;
                        case 2:
                            cs[i] = (char) (block1 >> 16 ^ cs[i]);
                            break;
                        case 3:
                            cs[i] = (char) (block1 ^ cs[i]);
                            break;
                        case 4:
                            cs[i] = (char) (block2 >> 16 ^ cs[i]);
                            break;
                        case 5:
                            cs[i] = (char) (block2 ^ cs[i]);
                            break;
                        case 6:
                            cs[i] = (char) (block3 >> 16 ^ cs[i]);
                            break;
                        case 7:
                            cs[i] = (char) (block3 ^ cs[i]);
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    // skip this char
                }
                i++;
            }
        } catch (Exception e) {
            // return what has been decoded so far
        }
        // Chars after a failure keep their input values, so the length still matches s.
        return new String(cs);
    }
}
