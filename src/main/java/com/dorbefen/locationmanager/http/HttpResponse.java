/*
 * Holds an HTTP status code with its response body and answers whether that status counts as
 * success. Alongside that sit two independent string transforms, decode and getHeaders, that XOR
 * each char of their input with a keystream from AES-128 run in output-feedback form. Each
 * transform builds its tables, expanded key and IV on first call into its own static Object array,
 * then records a stack index in slot 7 by scanning for a frame whose name hashes to a marker. The
 * first block mixes the IV with the hash of the class and method name at that stack index, so
 * applying the same transform twice from the same calling frame returns the original text.
 */
package com.dorbefen.locationmanager.http;

import java.net.HttpURLConnection;

public class HttpResponse {
    /**
     * Raw HTTP status code; isSuccess compares it against a fixed set of codes.
     */
    public int status;
    public String responseText = "";
    /**
     * State for decode and, below, for getHeaders: null until the first call, then slots 0 to 4
     * hold the S-box and four round tables, 5 the key schedule, 6 the IV and 7 a boxed stack
     * index.
     */
    private static Object[] cipherStateB;
    private static Object[] cipherStateA;

    public HttpResponse(int status, String responseText) {
        this.status = status;
        // A null body keeps the empty-string default.
        if (responseText != null) {
            this.responseText = responseText;
        }
    }

    public Boolean isSuccess() {
        // True only for 200, 201 and 204, so other 2xx codes such as 202 count as failure.
        return (status == HttpURLConnection.HTTP_OK || status == HttpURLConnection.HTTP_CREATED || status == HttpURLConnection.HTTP_NO_CONTENT);
    }

    private static final int rotateRight(int value, int distance) {
        // A negative shift distance uses only its low five bits, so -distance of 8 acts as a left
        // shift by 24; 0x11223344 becomes 0x44112233.
        return value >>> distance | value << -distance;
    }

    // AES SubWord: runs each byte of the word through the S-box
    private static final int onResponse(byte[] fsbox, int i) {
        // Computed before the try, so a null table throws here rather than reaching either
        // fallback.
        int fallback = fsbox[14] << 16;
        try {
            // Bytes are packed little-endian; the top byte needs no mask because its sign-extended
            // bits are shifted out by the shift of 24.
            return fsbox[i & 0xff] & 0xff |
                    (fsbox[i >> 8 & 0xff] & 0xff) << 8 |
                    (fsbox[i >> 16 & 0xff] & 0xff) << 16 |
                    fsbox[i >> 24 & 0xff] << 24;
        } catch (Exception e) {
            // The catch branches run only if a lookup throws, which needs a table shorter than 256
            // entries, since every index is masked into 0 to 255.
            try {
                return fsbox[i & 0x7f] >> 8;
            } catch (Exception e2) {
                return fallback;
            }
        }
    }

    // Builds the AES-128 tables, key schedule and IV used by decode()
    private static final void _access$20014567() {
        // Each step multiplies g by 3 in GF(2^8), as g XOR (g doubled, reduced by 0x11b when bit 7
        // was set), so pow[i] is 3 to the power i: 1, 3, 5, 15 and so on.
        int[] pow = new int[0x100];
        byte[] fsbox = new byte[0x100];
        int[] ft0 = new int[0x100], ft1 = new int[0x100];
        int[] ft2 = new int[0x100], ft3 = new int[0x100];
        int[] rcon = new int[0x1e];
        int g = 1;
        for (int i = 0; i < 0x100; i++) {
            pow[i] = g;
            g ^= g << 1 ^ (g >>> 7) * 0x11b;
        }
        // Zero has no multiplicative inverse, so its entry is set directly to the affine constant.
        fsbox[0x0] = 0x63;
        for (int i = 0; i < 0xff; i++) {
            // Because pow[i] is 3^i and 3^255 is 1, the inverse of pow[i] is pow[255 - i].
            int inverse = pow[0xff - i];
            // Copying the byte into bits 8 to 15 lets each right shift act as an 8-bit left
            // rotation once the result is cast to byte.
            int x = inverse | inverse << 8;
            fsbox[pow[i]] = (byte) (x ^ (x >> 4 ^ x >> 5 ^ x >> 6 ^ x >> 7) ^ 0x63);
        }
        for (int i = 0; i < 0x100; i++) {
            int s = fsbox[i] & 0xff, s2 = s << 1 ^ (s >>> 7) * 0x11b;
            // With s2 as 2·s, the word holds 2s, s, s and 3s in byte order 0 to 3, one mixed
            // column of the round; ft1 to ft3 rotate it left by 8, 16 and 24 so each table serves
            // one input byte position.
            int w = (s ^ s2) << 24 ^ s << 16 ^ s << 8 ^ s2;
            w &= 0xffffffff;
            ft0[i] = w;
            ft1[i] = (w << 8) | (w >>> 24);
            ft2[i] = (w << 16) | (w >>> 16);
            ft3[i] = (w << 24) | (w >>> 8);
        }
        int r = 1;
        // Successive doublings give 1, 2, 4 up to 0x80, then 0x1b and 0x36; with N = 4 only the
        // first ten entries are read.
        for (int i = 0; i < 0x1e; i++) {
            rcon[i] = r;
            r = r << 1 ^ (r >>> 7) * 0x11b;
        }

        byte[] cipherKey = {
                0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00
        };

        // Four key words give ten rounds and a schedule of 44 words.
        int N = 4;
        int rounds = N + 6;
        int[] keySchedule = new int[(rounds + 1) * 4];
        for (int word = 0, i = 0; i < cipherKey.length; i += 4, word++) {
            // Addition binds tighter than &, so the index is ((word >> 2) * 4 + word) & 3, which
            // equals word for words 0 to 3; bytes are packed little-endian.
            keySchedule[(word >> 2) * 4 + word & 3] = cipherKey[i] & 0xff |
                    (cipherKey[i + 1] & 0xff) << 8 |
                    (cipherKey[i + 2] & 0xff) << 16 |
                    cipherKey[i + 3] << 24;
        }
        // Addition binds tighter than <<, so the bound is 11 << 2 = 44 and words 4 to 43 are
        // derived.
        for (r = N; r < rounds + 1 << 2; r++) {
            int t = keySchedule[(r - 1 >> 2) * 4 + (r - 1 & 3)];
            if (r % N == 0) {
                // Rotating a little-endian word right by 8 moves its first byte to the end; rcon[r
                // / 4 - 1] runs from index 0 at word 4 to 9 at word 40.
                t = onResponse(fsbox, rotateRight(t, 8)) ^ rcon[r / N - 1];
            } else if (N > 6 && r % N == 4) {
                t = onResponse(fsbox, t);
            }
            // (r >> 2) * 4 + (r & 3) is just r, so each word is the word four back XORed with t.
            keySchedule[(r >> 2) * 4 + (r & 3)] = keySchedule[(r - N >> 2) * 4 + (r - N & 3)] ^ t;
        }

        // These words are XORed with the caller hash in decode to form the first block.
        int[] iv = {-1224575641, -1528315681, 253286507, -1732956407};

        // Slots 0 to 6 hold the tables, key schedule and IV. Slot 7 holds a fallback depth that
        // the stack scan replaces when a frame matches.
        Object[] state = new Object[8];
        // Stored as a boxed Integer, which decode casts back.
        state[7] = 2;
        state[0] = fsbox;
        state[1] = ft0;
        state[2] = ft1;
        state[3] = ft2;
        state[4] = ft3;
        state[5] = keySchedule;
        state[6] = iv;
        cipherStateB = state;

        // Must follow the assignment to cipherStateB because the scan writes into its slot 7.
        destroy();
    }

    // Stores in slot 7 the stack depth of the frame whose class and method name hash to the marker
    private static final void destroy() {
        try {
            // The index found counts frames of this stack, while decode applies it to the stack it
            // captures itself.
            StackTraceElement[] stack = Thread.currentThread().getStackTrace();
            int length = stack.length;
            // Compared against String.hashCode of the class name followed by the method name.
            int markerHash = -1492856454;
            // If no frame matches and nothing throws, slot 7 keeps its fallback depth of 2.
            for (int i = 1; i < length; i++) {
                StringBuilder frameName = new StringBuilder();
                try {
                    frameName.append(stack[i].getClassName()).append(stack[i].getMethodName());
                } catch (Exception e) {
                    // A failed append still reaches the finally test with whatever text was built,
                    // and the scan continues; slot 7 stays 4 unless a later frame matches.
                    cipherStateB[7] = 4;
                } finally {
                    if (frameName.toString().hashCode() == markerHash) {
                        cipherStateB[7] = i;
                        // Returning inside finally ends the scan at the first matching frame.
                        return;
                    }
                }
            }
        } catch (Exception e) {
            // Any failure outside the per-frame block, such as from getStackTrace, sets slot 7 to
            // 3.
            cipherStateB[7] = 3;
        }
    }

    // XORs each char with an AES-128 keystream seeded from the class and method name of the calling frame
    static final String decode(String str) {
        if (cipherStateB == null) {
            // Runs only on first use; later calls reuse the cached state.
            _access$20014567();
        }

        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        // An index at or past the stack length throws ArrayIndexOutOfBoundsException on the next
        // line.
        int frame = (Integer) cipherStateB[7];
        // This hash seeds the first block, so the same input yields different output from a
        // different calling frame.
        int k = (stack[frame].getClassName() + stack[frame].getMethodName()).hashCode();
        int[] iv = (int[]) cipherStateB[6];
        int k0 = k ^ iv[0];
        int k1 = k ^ iv[1];
        int k2 = k ^ iv[2];
        int k3 = k ^ iv[3];

        int[] keySchedule = (int[]) cipherStateB[5];
        int[] f0 = (int[]) cipherStateB[1], f1 = (int[]) cipherStateB[2];
        int[] f2 = (int[]) cipherStateB[3], f3 = (int[]) cipherStateB[4];
        byte[] fsbox = (byte[]) cipherStateB[0];

        // A null argument throws NullPointerException here; an empty string returns empty after
        // the key work above.
        char[] charArray = str.toCharArray();
        for (int i = 0, len = charArray.length; i < len; ++i) {
            // A new block is produced at chars 0, 8, 16 and so on, each supplying eight 16-bit
            // values.
            if (i % 8 == 0) {
                // Encrypt the running block to get the keystream for the next eight chars
                int s0 = k0 ^ keySchedule[0];
                int s1 = k1 ^ keySchedule[1];
                int s2 = k2 ^ keySchedule[2];
                int s3 = k3 ^ keySchedule[3];
                int t0, t1, t2, t3;
                int r;
                // Four passes of two rounds cover rounds 1 to 8 with key words 4 to 35, leaving r
                // at 36.
                for (r = 4; r < 36; r += 8) {
                    // Taking byte 0 of s0, byte 1 of s1, byte 2 of s2 and byte 3 of s3 folds the
                    // row shift into the table lookups.
                    t0 = f0[s0 & 0xff] ^ f1[s1 >> 8 & 0xff] ^ f2[s2 >> 16 & 0xff] ^ f3[s3 >>> 24] ^ keySchedule[r];
                    t1 = f0[s1 & 0xff] ^ f1[s2 >> 8 & 0xff] ^ f2[s3 >> 16 & 0xff] ^ f3[s0 >>> 24] ^ keySchedule[r + 1];
                    t2 = f0[s2 & 0xff] ^ f1[s3 >> 8 & 0xff] ^ f2[s0 >> 16 & 0xff] ^ f3[s1 >>> 24] ^ keySchedule[r + 2];
                    t3 = f0[s3 & 0xff] ^ f1[s0 >> 8 & 0xff] ^ f2[s1 >> 16 & 0xff] ^ f3[s2 >>> 24] ^ keySchedule[r + 3];
                    s0 = f0[t0 & 0xff] ^ f1[t1 >> 8 & 0xff] ^ f2[t2 >> 16 & 0xff] ^ f3[t3 >>> 24] ^ keySchedule[r + 4];
                    s1 = f0[t1 & 0xff] ^ f1[t2 >> 8 & 0xff] ^ f2[t3 >> 16 & 0xff] ^ f3[t0 >>> 24] ^ keySchedule[r + 5];
                    s2 = f0[t2 & 0xff] ^ f1[t3 >> 8 & 0xff] ^ f2[t0 >> 16 & 0xff] ^ f3[t1 >>> 24] ^ keySchedule[r + 6];
                    s3 = f0[t3 & 0xff] ^ f1[t0 >> 8 & 0xff] ^ f2[t1 >> 16 & 0xff] ^ f3[t2 >>> 24] ^ keySchedule[r + 7];
                }
                // Round 9 uses key words 36 to 39.
                t0 = f0[s0 & 0xff] ^ f1[s1 >> 8 & 0xff] ^ f2[s2 >> 16 & 0xff] ^ f3[s3 >>> 24] ^ keySchedule[r];
                t1 = f0[s1 & 0xff] ^ f1[s2 >> 8 & 0xff] ^ f2[s3 >> 16 & 0xff] ^ f3[s0 >>> 24] ^ keySchedule[r + 1];
                t2 = f0[s2 & 0xff] ^ f1[s3 >> 8 & 0xff] ^ f2[s0 >> 16 & 0xff] ^ f3[s1 >>> 24] ^ keySchedule[r + 2];
                t3 = f0[s3 & 0xff] ^ f1[s0 >> 8 & 0xff] ^ f2[s1 >> 16 & 0xff] ^ f3[s2 >>> 24] ^ keySchedule[r + 3];
                // The last round uses the S-box alone with key words 40 to 43; its output replaces
                // k0 to k3, so the next block encrypts this one.
                int ki = r + 4;
                k0 = fsbox[t0 & 0xff] & 0xff ^ (fsbox[t1 >> 8 & 0xff] & 0xff) << 8
                        ^ (fsbox[t2 >> 16 & 0xff] & 0xff) << 16 ^ fsbox[t3 >>> 24] << 24 ^ keySchedule[ki];
                k1 = fsbox[t1 & 0xff] & 0xff ^ (fsbox[t2 >> 8 & 0xff] & 0xff) << 8
                        ^ (fsbox[t3 >> 16 & 0xff] & 0xff) << 16 ^ fsbox[t0 >>> 24] << 24 ^ keySchedule[ki + 1];
                k2 = fsbox[t2 & 0xff] & 0xff ^ (fsbox[t3 >> 8 & 0xff] & 0xff) << 8
                        ^ (fsbox[t0 >> 16 & 0xff] & 0xff) << 16 ^ fsbox[t1 >>> 24] << 24 ^ keySchedule[ki + 2];
                k3 = fsbox[t3 & 0xff] & 0xff ^ (fsbox[t0 >> 8 & 0xff] & 0xff) << 8
                        ^ (fsbox[t1 >> 16 & 0xff] & 0xff) << 16 ^ fsbox[t2 >>> 24] << 24 ^ keySchedule[ki + 3];
            }

            // With k0 = 0x12345678, char 0 is XORed with 0x1234 and char 1 with 0x5678; the char
            // cast keeps the low 16 bits, dropping the sign bits of k0 >> 16.
            switch (i % 8) {
                case 0:
                    charArray[i] = (char) (charArray[i] ^ (k0 >> 16));
                    break;
                case 1:
                    charArray[i] = (char) (charArray[i] ^ k0);
                    break;
                case 2:
                    charArray[i] = (char) (charArray[i] ^ (k1 >> 16));
                    break;
                case 3:
                    charArray[i] = (char) (charArray[i] ^ k1);
                    break;
                case 4:
                    charArray[i] = (char) (charArray[i] ^ (k2 >> 16));
                    break;
                case 5:
                    charArray[i] = (char) (charArray[i] ^ k2);
                    break;
                case 6:
                    charArray[i] = (char) (charArray[i] ^ (k3 >> 16));
                    break;
                case 7:
                    charArray[i] = (char) (charArray[i] ^ k3);
                    break;
                default:
                    break;
            }
        }

        // XOR undoes itself, so passing this result back through decode from the same frame
        // restores the input.
        return new String(charArray);
    }

    /**
     * Same right rotation as rotateRight, used by the key expansion for cipherStateA.
     */
    private static final int finish(int value, int distance) {
        return value >>> distance | value << -distance;
    }

    // AES SubWord: runs each byte of the word through the S-box
    private static final int substituteWord(byte[] fsbox, int i) {
        // Same packed S-box lookup as onResponse, with the same fallbacks, used when building
        // cipherStateA.
        int fallback = fsbox[14] << 16;
        try {
            return fsbox[i & 0xff] & 0xff |
                    (fsbox[i >> 8 & 0xff] & 0xff) << 8 |
                    (fsbox[i >> 16 & 0xff] & 0xff) << 16 |
                    fsbox[i >> 24 & 0xff] << 24;
        } catch (Exception e) {
            try {
                return fsbox[i & 0x7f] >> 8;
            } catch (Exception e2) {
                return fallback;
            }
        }
    }

    // Builds the AES-128 tables, key schedule and IV used by getHeaders()
    private static final void flush20452() {
        // Same table and key construction as for decode, ending in cipherStateA with its own IV
        // words.
        int[] pow = new int[0x100];
        byte[] fsbox = new byte[0x100];
        int[] ft0 = new int[0x100], ft1 = new int[0x100];
        int[] ft2 = new int[0x100], ft3 = new int[0x100];
        int[] rcon = new int[0x1e];
        int g = 1;
        for (int i = 0; i < 0x100; i++) {
            pow[i] = g;
            g ^= g << 1 ^ (g >>> 7) * 0x11b;
        }
        fsbox[0x0] = 0x63;
        for (int i = 0; i < 0xff; i++) {
            int inverse = pow[0xff - i];
            int x = inverse | inverse << 8;
            fsbox[pow[i]] = (byte) (x ^ (x >> 4 ^ x >> 5 ^ x >> 6 ^ x >> 7) ^ 0x63);
        }
        for (int i = 0; i < 0x100; i++) {
            int s = fsbox[i] & 0xff, s2 = s << 1 ^ (s >>> 7) * 0x11b;
            int w = (s ^ s2) << 24 ^ s << 16 ^ s << 8 ^ s2;
            w &= 0xffffffff;
            ft0[i] = w;
            ft1[i] = (w << 8) | (w >>> 24);
            ft2[i] = (w << 16) | (w >>> 16);
            ft3[i] = (w << 24) | (w >>> 8);
        }
        int r = 1;
        for (int i = 0; i < 0x1e; i++) {
            rcon[i] = r;
            r = r << 1 ^ (r >>> 7) * 0x11b;
        }

        byte[] cipherKey = {
                0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00
        };

        int N = 4;
        int rounds = N + 6;
        int[] keySchedule = new int[(rounds + 1) * 4];
        for (int word = 0, i = 0; i < cipherKey.length; i += 4, word++) {
            // As above, this index equals word for words 0 to 3.
            keySchedule[(word >> 2) * 4 + word & 3] = cipherKey[i] & 0xff |
                    (cipherKey[i + 1] & 0xff) << 8 |
                    (cipherKey[i + 2] & 0xff) << 16 |
                    cipherKey[i + 3] << 24;
        }
        // The bound is again 44, since + binds before <<.
        for (r = N; r < rounds + 1 << 2; r++) {
            int t = keySchedule[(r - 1 >> 2) * 4 + (r - 1 & 3)];
            if (r % N == 0) {
                // Every fourth word takes the rotated, substituted previous word XORed with rcon.
                t = substituteWord(fsbox, finish(t, 8)) ^ rcon[r / N - 1];
            } else if (N > 6 && r % N == 4) {
                t = substituteWord(fsbox, t);
            }
            // Word r is the word four back XORed with t.
            keySchedule[(r >> 2) * 4 + (r & 3)] = keySchedule[(r - N >> 2) * 4 + (r - N & 3)] ^ t;
        }

        // These differ from decode's IV, so the two transforms give different keystreams for the
        // same caller.
        int[] iv = {1011469848, -1898339556, -675028839, 1738179931};

        Object[] state = new Object[8];
        state[7] = 2;
        state[0] = fsbox;
        state[1] = ft0;
        state[2] = ft1;
        state[3] = ft2;
        state[4] = ft3;
        state[5] = keySchedule;
        state[6] = iv;
        cipherStateA = state;

        // Runs after cipherStateA is assigned, since the scan writes its slot 7.
        markCallerIndex();
    }

    // Stores in slot 7 the stack depth of the frame whose class and method name hash to the marker
    private static final void markCallerIndex() {
        try {
            StackTraceElement[] stack = Thread.currentThread().getStackTrace();
            int length = stack.length;
            // A different marker from the one decode's scan uses, so the two may settle on
            // different frames.
            int markerHash = -1767885130;
            // If nothing matches, slot 7 keeps its fallback depth of 2.
            for (int i = 1; i < length; i++) {
                StringBuilder frameName = new StringBuilder();
                try {
                    frameName.append(stack[i].getClassName()).append(stack[i].getMethodName());
                } catch (Exception e) {
                    // The finally still tests the partial name, and the scan goes on.
                    cipherStateA[7] = 4;
                } finally {
                    if (frameName.toString().hashCode() == markerHash) {
                        // The first match wins because the return in finally ends the loop.
                        cipherStateA[7] = i;
                        return;
                    }
                }
            }
        } catch (Exception e) {
            // Outer failure leaves depth 3 in slot 7.
            cipherStateA[7] = 3;
        }
    }

    // XORs each char with an AES-128 keystream seeded from the class and method name of the calling frame
    static final String getHeaders(String str) {
        if (cipherStateA == null) {
            // Built once; later calls reuse cipherStateA.
            flush20452();
        }

        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        int frame = (Integer) cipherStateA[7];
        // The caller's name hash seeds the first block, so output depends on which frame sits at
        // this index.
        int k = (stack[frame].getClassName() + stack[frame].getMethodName()).hashCode();
        int[] iv = (int[]) cipherStateA[6];
        int k0 = k ^ iv[0];
        int k1 = k ^ iv[1];
        int k2 = k ^ iv[2];
        int k3 = k ^ iv[3];

        int[] keySchedule = (int[]) cipherStateA[5];
        int[] f0 = (int[]) cipherStateA[1], f1 = (int[]) cipherStateA[2];
        int[] f2 = (int[]) cipherStateA[3], f3 = (int[]) cipherStateA[4];
        byte[] fsbox = (byte[]) cipherStateA[0];

        // Null input throws here; an empty string comes back empty.
        char[] charArray = str.toCharArray();
        for (int i = 0, len = charArray.length; i < len; ++i) {
            // Each block covers eight chars.
            if (i % 8 == 0) {
                // Encrypt the running block to get the keystream for the next eight chars
                int s0 = k0 ^ keySchedule[0];
                int s1 = k1 ^ keySchedule[1];
                int s2 = k2 ^ keySchedule[2];
                int s3 = k3 ^ keySchedule[3];
                int t0, t1, t2, t3;
                int r;
                // Rounds 1 to 8 in pairs; r ends at 36 for round 9.
                for (r = 4; r < 36; r += 8) {
                    t0 = f0[s0 & 0xff] ^ f1[s1 >> 8 & 0xff] ^ f2[s2 >> 16 & 0xff] ^ f3[s3 >>> 24] ^ keySchedule[r];
                    t1 = f0[s1 & 0xff] ^ f1[s2 >> 8 & 0xff] ^ f2[s3 >> 16 & 0xff] ^ f3[s0 >>> 24] ^ keySchedule[r + 1];
                    t2 = f0[s2 & 0xff] ^ f1[s3 >> 8 & 0xff] ^ f2[s0 >> 16 & 0xff] ^ f3[s1 >>> 24] ^ keySchedule[r + 2];
                    t3 = f0[s3 & 0xff] ^ f1[s0 >> 8 & 0xff] ^ f2[s1 >> 16 & 0xff] ^ f3[s2 >>> 24] ^ keySchedule[r + 3];
                    s0 = f0[t0 & 0xff] ^ f1[t1 >> 8 & 0xff] ^ f2[t2 >> 16 & 0xff] ^ f3[t3 >>> 24] ^ keySchedule[r + 4];
                    s1 = f0[t1 & 0xff] ^ f1[t2 >> 8 & 0xff] ^ f2[t3 >> 16 & 0xff] ^ f3[t0 >>> 24] ^ keySchedule[r + 5];
                    s2 = f0[t2 & 0xff] ^ f1[t3 >> 8 & 0xff] ^ f2[t0 >> 16 & 0xff] ^ f3[t1 >>> 24] ^ keySchedule[r + 6];
                    s3 = f0[t3 & 0xff] ^ f1[t0 >> 8 & 0xff] ^ f2[t1 >> 16 & 0xff] ^ f3[t2 >>> 24] ^ keySchedule[r + 7];
                }
                t0 = f0[s0 & 0xff] ^ f1[s1 >> 8 & 0xff] ^ f2[s2 >> 16 & 0xff] ^ f3[s3 >>> 24] ^ keySchedule[r];
                t1 = f0[s1 & 0xff] ^ f1[s2 >> 8 & 0xff] ^ f2[s3 >> 16 & 0xff] ^ f3[s0 >>> 24] ^ keySchedule[r + 1];
                t2 = f0[s2 & 0xff] ^ f1[s3 >> 8 & 0xff] ^ f2[s0 >> 16 & 0xff] ^ f3[s1 >>> 24] ^ keySchedule[r + 2];
                t3 = f0[s3 & 0xff] ^ f1[s0 >> 8 & 0xff] ^ f2[s1 >> 16 & 0xff] ^ f3[s2 >>> 24] ^ keySchedule[r + 3];
                // The final S-box round output becomes both this block's keystream and the next
                // block's input.
                int ki = r + 4;
                k0 = fsbox[t0 & 0xff] & 0xff ^ (fsbox[t1 >> 8 & 0xff] & 0xff) << 8
                        ^ (fsbox[t2 >> 16 & 0xff] & 0xff) << 16 ^ fsbox[t3 >>> 24] << 24 ^ keySchedule[ki];
                k1 = fsbox[t1 & 0xff] & 0xff ^ (fsbox[t2 >> 8 & 0xff] & 0xff) << 8
                        ^ (fsbox[t3 >> 16 & 0xff] & 0xff) << 16 ^ fsbox[t0 >>> 24] << 24 ^ keySchedule[ki + 1];
                k2 = fsbox[t2 & 0xff] & 0xff ^ (fsbox[t3 >> 8 & 0xff] & 0xff) << 8
                        ^ (fsbox[t0 >> 16 & 0xff] & 0xff) << 16 ^ fsbox[t1 >>> 24] << 24 ^ keySchedule[ki + 2];
                k3 = fsbox[t3 & 0xff] & 0xff ^ (fsbox[t0 >> 8 & 0xff] & 0xff) << 8
                        ^ (fsbox[t1 >> 16 & 0xff] & 0xff) << 16 ^ fsbox[t2 >>> 24] << 24 ^ keySchedule[ki + 3];
            }

            // Even positions use a word's high 16 bits, odd positions its low 16 bits, going
            // through k0 to k3 in turn.
            switch (i % 8) {
                case 0:
                    charArray[i] = (char) (charArray[i] ^ (k0 >> 16));
                    break;
                case 1:
                    charArray[i] = (char) (charArray[i] ^ k0);
                    break;
                case 2:
                    charArray[i] = (char) (charArray[i] ^ (k1 >> 16));
                    break;
                case 3:
                    charArray[i] = (char) (charArray[i] ^ k1);
                    break;
                case 4:
                    charArray[i] = (char) (charArray[i] ^ (k2 >> 16));
                    break;
                case 5:
                    charArray[i] = (char) (charArray[i] ^ k2);
                    break;
                case 6:
                    charArray[i] = (char) (charArray[i] ^ (k3 >> 16));
                    break;
                case 7:
                    charArray[i] = (char) (charArray[i] ^ k3);
                    break;
                default:
                    break;
            }
        }

        // Running the result through getHeaders again from the same frame gives back the input.
        return new String(charArray);
    }
}
