/*
 * Maps a string to one of equal length by XORing each char with a key stream, so the same call
 * both encodes and decodes. The stream comes from AES-128 run in output-feedback fashion. A
 * 128-bit state is seeded from the hash of one stack frame's class name plus method name, XORed
 * with four fixed ints. That state is encrypted once per eight chars, and each new block supplies
 * eight 16-bit halves. The S-box, T-tables and expanded key are built by initTables on the first
 * decode and kept in the static cipherTables array, whose last slot, set by findCallerIndex, tells
 * decode which stack index to hash, so the result depends on where decode is called from.
 */
package com.dorbefen.locationmanager.data.sqlite;

public class SQLiteLocationDAO$SQLiteLocationDAO {
    /**
     * Slot layout: 0 the S-box, 1 to 4 the four T-tables, 5 the 44 expanded key words, 6 the four
     * seed ints, 7 the boxed stack index that decode hashes; it stays null until the first decode
     * call builds it.
     */
    private static Object[] cipherTables;

    // Rotates x right by n bits
    private static final int rotateWord(final int x, final int n) {
        // Java masks int shift counts to their low five bits, so x << -n shifts by 32 - n; with n
        // = 8 that is 24, which completes the rotation.
        return x >>> n | x << -n;
    }

    /**
     * Substitutes each of the four bytes of the word through sbox in its own position, as the key
     * schedule needs for every fourth word.
     */
    private static final int subWord(final byte[] sbox, final int word) {
        try {
            // The top byte skips the & 0xff mask because shifting a sign-extended byte left by 24
            // drops the extra bits.
            return (sbox[word & 0xff] & 0xff) | (sbox[(word >> 8) & 0xff] & 0xff) << 8 |
                    (sbox[(word >> 16) & 0xff] & 0xff) << 16 | sbox[(word >> 24) & 0xff] << 24;
        } catch (Exception e) {}
        try {
            return sbox[word & 0x7f] >> 8;
        } catch (Exception e) {}
        return sbox[14] << 16;
    }

    /**
     * Builds every table decode reads and stores them together in cipherTables, then calls
     * findCallerIndex; it must finish before decode indexes into cipherTables.
     */
    private static final void initTables() {
        // Powers of 3 in GF(2^8)
        final int[] pow = new int[256];
        // AES S-Box
        final byte[] sbox = new byte[256];
        // AES T-Tables
        final int[] te0 = new int[256];
        final int[] te1 = new int[256];
        final int[] te2 = new int[256];
        final int[] te3 = new int[256];
        // Round Constants
        final int[] rcon = new int[30];

        int x = 1;
        for (int i = 0; i < 256; i++) {
            pow[i] = x;
            // x*2 + x, reduced by 0x11B on overflow
            x ^= (x << 1) ^ ((x >>> 7) * 0x011B);
        }
        // Zero has no inverse and equals no power of 3, so the loop below never reaches it and its
        // entry is set here.
        sbox[0] = 0x63;
        try {
            // S-Box from the inverse of each element and the affine transform
            for (int i = 0; i < 255; i++) {
                // pow[255 - i] is the inverse of pow[i], because their product is pow[255] = 1.
                x = pow[0xff - i];
                // Copying the byte into bits 8 to 15 makes each right shift by 4 to 7 act as a
                // rotation of the low byte. Example i = 0: x is 0x101, the shifts give 0x10, 0x08,
                // 0x04 and 0x02, XOR gives 0x11F, and with 0x63 the byte cast leaves 0x7C, so
                // sbox[1] = 0x7C.
                x |= x << 8;
                sbox[pow[i]] = (byte) (x ^ ((x >> 4) ^ (x >> 5) ^ (x >> 6) ^ (x >> 7)) ^ 0x63);
            }
            for (int i = 0; i < 256; i++) {
                x = sbox[i] & 0xff;
                int x2 = (x << 1) ^ ((x >>> 7) * 0x11B);
                // Packs the column-mix multiples of x with 2x in the low byte, x in bytes 1 and 2
                // and 3x in the top byte, matching the little-endian byte order the round code
                // extracts; te1 to te3 are that word rotated left by 8, 16 and 24 bits.
                int t = ((x ^ x2) << 24) ^ (x << 16) ^ (x << 8) ^ x2;
                te0[i] = t;
                te1[i] = (t << 8) | (t >>> 24);
                te2[i] = (t << 16) | (t >>> 16);
                te3[i] = (t << 24) | (t >>> 8);
            }
            x = 1;
            for (int i = 0; i < 30; i++) {
                // Successive doublings give 1, 2, 4 up to 0x80, then 0x1B after reduction; the
                // 128-bit key schedule reads only the first ten.
                rcon[i] = x;
                x = (x << 1) ^ ((x >>> 7) * 0x11B);
            }
        } catch (Exception e) {
        }

        // 128-bit key
        final byte[] key = new byte[16];
        final int _Nk = 4;
        final int _Nr = _Nk + 6;
        final int[] w = new int[(_Nr + 1) * 4];
        try {
            for (int i = 0, k = 0; k < 16; k += 4, i++) {
                // Four key bytes per word with the first byte lowest, the same order decode uses
                // to pull bytes out of state words.
                w[i] = (key[k] & 0xff) | (key[k + 1] & 0xff) << 8 | (key[k + 2] & 0xff) << 16 | key[k + 3] << 24;
            }
            // (10 + 1) << 2 = 44 words: one four-word round key for the initial addition and one
            // for each of the ten rounds.
            final int nb_nr = (_Nr + 1) << 2;
            for (int i = _Nk; i < nb_nr; i++) {
                int last = w[i - 1];
                if (i % _Nk == 0) {
                    // In this little-endian packing a right rotation by 8 moves byte 1 into byte
                    // 0; the rcon index (i / 4) - 1 runs 0 to 9 for i = 4, 8, ..., 40.
                    last = subWord(sbox, rotateWord(last, 8)) ^ rcon[(i / _Nk) - 1];
                } else if (_Nk > 6 && (i % _Nk == 4)) {
                    // This branch applies only to keys longer than six words, so with _Nk at 4 it
                    // never runs.
                    last = subWord(sbox, last);
                }
                w[i] = w[i - _Nk] ^ last;
            }
        } catch (Exception e) {
        }

        final int[] keyParts = new int[] { -1627750049, -1632806850, 911569023, -1529072621 };
        // Slot 7 starts at 2 and keeps that value unless findCallerIndex finds a frame whose hash
        // matches.
        cipherTables = new Object[] { sbox, te0, te1, te2, te3, w, keyParts, 2 };
        findCallerIndex();
    }

    /**
     * Scans the stack upward from index 1 for the first frame whose class name plus method name
     * hashes to the constant, and stores that index in slot 7. It stores 4 when reading a frame's
     * names throws, though a later match still replaces it, and 3 when the scan itself throws. The
     * index counts frames as seen here, two calls (initTables and findCallerIndex) deeper than the
     * stack decode later reads.
     */
    private static final void findCallerIndex() {
        try {
            StackTraceElement[] stack = Thread.currentThread().getStackTrace();
            // Hash of the class and method name of the frame to key on
            int hash = -1626076087;
            for (int i = 1, len = stack.length; i < len; i++) {
                StringBuilder builder = new StringBuilder();
                try {
                    builder = builder.append(stack[i].getClassName()).append(stack[i].getMethodName());
                } catch (Exception e) {
                    cipherTables[7] = 4;
                } finally {
                    // The comparison sits in finally, so a frame is still checked, using whatever
                    // was appended, even when reading its names threw.
                    if (builder.toString().hashCode() == hash) {
                        cipherTables[7] = i;
                        return;
                    }
                }
            }
        } catch (Exception e) {
            cipherTables[7] = 3;
        }
    }

    /**
     * Output length always equals input length, and applying the same key stream twice restores
     * the input; the frame at the stored index is hashed on every call, so moving a call into
     * another method changes the result.
     */
    static final String decode(String encrypted) {
        if (cipherTables == null) {
            initTables();
        }
        // The key stream is seeded by the class and method name of the calling frame
        final StackTraceElement[] STE = Thread.currentThread().getStackTrace();
        final int call = (STE[((Integer) cipherTables[7]).intValue()].getClassName()
                + STE[((Integer) cipherTables[7]).intValue()].getMethodName()).hashCode();
        final int[] KEY_PARTS = (int[]) cipherTables[6];
        // The 128-bit state starts as the frame hash XORed into each of the four fixed ints.
        int s0 = call ^ KEY_PARTS[0];
        int s1 = call ^ KEY_PARTS[1];
        int s2 = call ^ KEY_PARTS[2];
        int s3 = call ^ KEY_PARTS[3];
        final int[] w = (int[]) cipherTables[5];
        final int[] te0 = (int[]) cipherTables[1];
        final int[] te1 = (int[]) cipherTables[2];
        final int[] te2 = (int[]) cipherTables[3];
        final int[] te3 = (int[]) cipherTables[4];
        final byte[] sbox = (byte[]) cipherTables[0];

        final char[] data = encrypted.toCharArray();

        try {
            for (int k = 0, len = data.length; k < len; k++) {
                // Every 8 chars, encrypt the state with AES-128 to get the next key stream block
                if ((k % 8) == 0) {
                    // Initial round-key addition with w[0] to w[3].
                    int x0 = s0 ^ w[0];
                    int x1 = s1 ^ w[1];
                    int x2 = s2 ^ w[2];
                    int x3 = s3 ^ w[3];
                    int i;
                    // i takes 4, 12, 20 and 28: four passes of two rounds each, eight rounds using
                    // w[4] to w[35].
                    for (i = 4; i < 36; i += 8) {
                        int t0 = te0[x0 & 0xff] ^ te1[(x1 >> 8) & 0xff] ^ te2[(x2 >> 16) & 0xff] ^ te3[x3 >>> 24] ^ w[i];
                        int t1 = te0[x1 & 0xff] ^ te1[(x2 >> 8) & 0xff] ^ te2[(x3 >> 16) & 0xff] ^ te3[x0 >>> 24] ^ w[i + 1];
                        int t2 = te0[x2 & 0xff] ^ te1[(x3 >> 8) & 0xff] ^ te2[(x0 >> 16) & 0xff] ^ te3[x1 >>> 24] ^ w[i + 2];
                        int t3 = te0[x3 & 0xff] ^ te1[(x0 >> 8) & 0xff] ^ te2[(x1 >> 16) & 0xff] ^ te3[x2 >>> 24] ^ w[i + 3];
                        x0 = te0[t0 & 0xff] ^ te1[(t1 >> 8) & 0xff] ^ te2[(t2 >> 16) & 0xff] ^ te3[t3 >>> 24] ^ w[i + 4];
                        x1 = te0[t1 & 0xff] ^ te1[(t2 >> 8) & 0xff] ^ te2[(t3 >> 16) & 0xff] ^ te3[t0 >>> 24] ^ w[i + 5];
                        x2 = te0[t2 & 0xff] ^ te1[(t3 >> 8) & 0xff] ^ te2[(t0 >> 16) & 0xff] ^ te3[t1 >>> 24] ^ w[i + 6];
                        x3 = te0[t3 & 0xff] ^ te1[(t0 >> 8) & 0xff] ^ te2[(t1 >> 16) & 0xff] ^ te3[t2 >>> 24] ^ w[i + 7];
                    }
                    // Ninth full round with w[36] to w[39]; i then moves to 40 for the final round
                    // keys.
                    int t0 = te0[x0 & 0xff] ^ te1[(x1 >> 8) & 0xff] ^ te2[(x2 >> 16) & 0xff] ^ te3[x3 >>> 24] ^ w[i];
                    int t1 = te0[x1 & 0xff] ^ te1[(x2 >> 8) & 0xff] ^ te2[(x3 >> 16) & 0xff] ^ te3[x0 >>> 24] ^ w[i + 1];
                    int t2 = te0[x2 & 0xff] ^ te1[(x3 >> 8) & 0xff] ^ te2[(x0 >> 16) & 0xff] ^ te3[x1 >>> 24] ^ w[i + 2];
                    int t3 = te0[x3 & 0xff] ^ te1[(x0 >> 8) & 0xff] ^ te2[(x1 >> 16) & 0xff] ^ te3[x2 >>> 24] ^ w[i + 3];
                    // The final round uses w[40] to w[43] and plain S-box lookups without the
                    // column mix; its output replaces s0 to s3, so each block is the encryption of
                    // the one before it.
                    i += 4;
                    // Last round is special
                    s0 = (sbox[t0 & 0xff] & 0xff)
                            ^ ((sbox[(t1 >> 8) & 0xff] & 0xff) << 8)
                            ^ ((sbox[(t2 >> 16) & 0xff] & 0xff) << 16)
                            ^ (sbox[t3 >>> 24] << 24)
                            ^ w[i];
                    s1 = (sbox[t1 & 0xff] & 0xff)
                            ^ ((sbox[(t2 >> 8) & 0xff] & 0xff) << 8)
                            ^ ((sbox[(t3 >> 16) & 0xff] & 0xff) << 16)
                            ^ (sbox[t0 >>> 24] << 24)
                            ^ w[i + 1];
                    s2 = (sbox[t2 & 0xff] & 0xff)
                            ^ ((sbox[(t3 >> 8) & 0xff] & 0xff) << 8)
                            ^ ((sbox[(t0 >> 16) & 0xff] & 0xff) << 16)
                            ^ (sbox[t1 >>> 24] << 24)
                            ^ w[i + 2];
                    s3 = (sbox[t3 & 0xff] & 0xff)
                            ^ ((sbox[(t0 >> 8) & 0xff] & 0xff) << 8)
                            ^ ((sbox[(t1 >> 16) & 0xff] & 0xff) << 16)
                            ^ (sbox[t2 >>> 24] << 24)
                            ^ w[i + 3];
                }

                // Each char is XORed with 16 bits of the key stream block
                switch (k % 8) {
                    case 0:
                        // Even positions take the high 16 bits of a state word and odd positions
                        // the low 16; the compound XOR narrows to char, so higher bits are
                        // dropped. Example k = 9: 9 % 8 is 1, so it uses the low half of s0 from
                        // the second block.
                        data[k] ^= s0 >> 16;
                        break;
                    case 1:
                        data[k] ^= s0;
                        break;
                    case 2:
                        data[k] ^= s1 >> 16;
                        break;
                    case 3:
                        data[k] ^= s1;
                        break;
                    case 4:
                        data[k] ^= s2 >> 16;
                        break;
                    case 5:
                        data[k] ^= s2;
                        break;
                    case 6:
                        data[k] ^= s3 >> 16;
                        break;
                    case 7:
                        data[k] ^= s3;
                        break;
                }
            }
        } catch (Exception e) {
        }
        final String result = new String(data);
        return result;
    }
}
