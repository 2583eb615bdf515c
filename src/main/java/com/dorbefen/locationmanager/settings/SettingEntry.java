/*
 * Bundles two unrelated parts: a mutable record for one named setting, and two parallel static
 * routines that turn a string of chars into another of the same length. Both constructors go
 * through initialize, so currentValue starts as the same reference as data; the longer constructor
 * then sets tag and replaces enabled, ephemeral and extra only when given non-null values. Each
 * string routine builds its own table set (cipherTables or cipherTablesK) on first use. It then
 * runs an AES-128 style block encryption in output-feedback fashion and XORs the resulting key
 * stream into the characters. The first block comes from the class and method name of a stack
 * frame, so the output depends on where the call is made from.
 */
package com.dorbefen.locationmanager.settings;

import android.support.annotation.Nullable;

/**
 * Holds one named setting. `data` keeps the value given at construction, while `currentValue`
 * holds the current value that `getData`/`setData` read and write.
 */
class SettingEntry {
    /**
     * Codes stored in kind. Nothing in this class checks that data actually matches the chosen
     * kind, so these act only as labels for callers.
     */
    public static final int KIND_BOOLEAN = 0;
    public static final int KIND_INT = 1;
    public static final int KIND_LONG = 2;
    public static final int KIND_FLOAT = 3;
    public static final int KIND_STRING = 4;
    public static final int KIND_JSON_OBJECT = 5;
    public static final int KIND_JSON_ARRAY = 6;
    public int kind;
    public String name;
    /**
     * The value given at construction. setData never touches it, so it stays available after
     * currentValue has been replaced.
     */
    public Object data;
    public String tag = null;
    /**
     * Boxed defaults of false. The long constructor keeps false when passed null instead of
     * storing null. tag, in contrast, is overwritten even with null.
     */
    public Boolean enabled = false;
    public Boolean ephemeral = false;
    /**
     * Stays null unless the long constructor receives a non-null value.
     */
    public Object extra;
    public Object currentValue;

    public SettingEntry(String name, int kind, Object data) {
        initialize(name, kind, data);
    }
    /**
     * initialize runs first because it also sets currentValue from data. The later assignments
     * only touch the optional fields.
     */
    public SettingEntry(String name, int kind, Object data, @Nullable Object extra, @Nullable String tag, @Nullable Boolean enabled, @Nullable Boolean ephemeral) {
        initialize(name, kind, data);
        this.tag = tag;
        if (enabled != null) {
            this.enabled = enabled;
        }
        if (ephemeral != null) {
            this.ephemeral = ephemeral;
        }
        if (extra != null) {
            this.extra = extra;
        }
    }

    /**
     * Shared by both constructors. Java assigns references, so a mutable data object (such as a
     * JSON value) is the same instance as currentValue until setData replaces it.
     */
    private void initialize(String name, int kind, Object data) {
        this.name   = name;
        this.kind   = kind;
        this.data   = data;

        // The current value starts out as the initial data.
        this.currentValue = this.data;
    }

    /**
     * Replaces only currentValue; data keeps its construction value. Null is accepted, and getData
     * then returns null.
     */
    public void setData(final Object currentValue) {
        this.currentValue = currentValue;
    }
    /**
     * Returns currentValue, not data. Right after construction both are the same reference.
     */
    public Object getData() {
        return this.currentValue;
    }

    /******************************************************************************************
     * Obfuscated string storage.
     */

    private static Object[] cipherTables;
    /**
     * Both arrays are null until their init method runs. Layout: index 0 is the S-box bytes, 1 to
     * 4 are the four round lookup tables, 5 is the 44 expanded key words, 6 is four seed words,
     * and 7 is a boxed stack frame index starting at 2.
     */
    private static Object[] cipherTablesK;

    // Rotates the word right by num bits.
    private static final int rotateWord(int m, int num) {
        // Java keeps only the low five bits of a shift count, so m << -num equals m << (32 - num).
        // For example, num 8 turns 0x11223344 into 0x44112233.
        int result = ((m << -num) | (m >>> num));
        return result;
    }
    // Runs each byte of the word through the S-box.
    private static final int substituteWord(byte[] m, int num) {
        int result = ((m[14]) << 16);
        boolean failed = false;
        while (!failed) {
            try {
                // Every index is masked to 0..255, so with a 256-entry table the lookups stay in
                // range and this returns on the first pass. The top byte needs no mask because
                // shifting left by 24 drops the sign-extended bits.
                result = ((m[num & 255]) & 255)
                        | (((m[num >> 8 & 255]) & 255) << 8)
                        | (((m[num >> 16 & 255]) & 255) << 16)
                        | ((m[num >> 24 & 255]) << 24);
                return result;
            } catch (Exception e) {
                failed = true;
            }
        }
        try {
            return m[num & 127] >> 8;
        } catch (Exception e) {
            return result;
        }
    }
    /**
     * Builds every table decryptString reads, then records the caller frame index. decryptString
     * calls this whenever cipherTables is null, so the tables exist before any read.
     */
    private static final void initCipherTables() {
        int n2, r = 1;
        int i;
        int[] powers = new int[256];
        // Each step computes r ^ 2r, that is, multiplies r by 3 in the byte field; 283 folds the
        // doubled value back into a byte when bit 7 was set. Trace: 1, 3, 5, 15. The 256th entry
        // wraps back to 1.
        for (i = 0; i < powers.length; i += 1) {
            powers[i] = r;
            r ^= r<<1 ^ (r >>> 7)*283;
        }
        byte[] m = new byte[256];
        // 0 never appears in powers, so the loop below never writes m[0]. It is given the value
        // the formula yields for 0, namely 0 ^ 99.
        m[0] = 99;
        int[] te0 = new int[256];
        int[] te1 = new int[256];
        int[] te2 = new int[256];
        int[] te3 = new int[256];
        int[] rcon = new int[30];
        try {
            // For the nonzero byte powers[i], powers[255 - i] is its inverse because the exponents
            // add to 255. Copying r into bits 8 to 15 lets each right shift act as a byte
            // rotation, and the byte cast keeps the low eight bits.
            for (i = 0; i < 255; i += 1) {
                r = powers[255 - i];
                r |= r<<8;
                m[powers[i]] = (byte) (r ^ r>>4 ^ r>>5 ^ r>>6 ^ r>>7 ^ 99);
            }
            // Each te0 entry packs S-box value x with its multiples: bits 24 to 31 hold 3x, bits
            // 16 to 23 and 8 to 15 hold x, and bits 0 to 7 hold 2x. te1 to te3 are the same word
            // rotated left by 8, 16 and 24, so a round needs only four lookups per output word.
            for (i = 0; i < te0.length; i += 1) {
                int x = m[i] & 255;
                n2 = x<<1 ^ (x>>>7)*283;
                r  = ((x ^ n2) << 24) & -1;
                r |= (x << 16);
                r |= (x << 8);
                r |= (n2);
                te0[i] = r;
                te1[i] = r<<8 | r>>>-8;
                te2[i] = r<<16 | r>>>-16;
                te3[i] = r<<24 | r>>>-24;
            }
            // rcon[i] is 2 raised to i in the same field: 1, 2, 4 up to 128, then 27 after
            // reduction. Only the first ten entries are read by the key expansion.
            r = 1;
            for (i = 0; i < rcon.length; i += 1) {
                rcon[i] = r;
                r = r << 1 ^ (r >>> 7) * 283;
            }
        } catch (Exception ex) {
            // The tables stay as far as they were filled.
        }
        // Placeholder key bytes.
        byte[] key0 = new byte[16];
        key0[0] = (byte) 0;
        key0[1] = (byte) 0;
        key0[2] = (byte) 0;
        key0[3] = (byte) 0;
        key0[4] = (byte) 0;
        key0[5] = (byte) 0;
        key0[6] = (byte) 0;
        key0[7] = (byte) 0;
        key0[8] = (byte) 0;
        key0[9] = (byte) 0;
        key0[10] = (byte) 0;
        key0[11] = (byte) 0;
        key0[12] = (byte) 0;
        key0[13] = (byte) 0;
        key0[14] = (byte) 0;
        key0[15] = (byte) 0;
        // n is the key length in words and k the round count, so w holds (k + 1) * 4 = 44 words:
        // the initial round key plus one four-word key per round.
        int j = 0;
        int n = 4;
        int k = 6 + n;
        int[] w = new int[(k + 1) << 2];
        // Packs key bytes little-endian, four per word. The index is (j / 4 + j) & 3; for j = 4
        // that gives (1 + 4) & 3 = 1, so bytes 4 to 7 land in w[1]. By the same pattern, j = 0, 8
        // and 12 map to w[0], w[2] and w[3].
        while (j < 16) {
            w[j / n + j & n-1] =
                    (key0[j] & 255) |
                            (key0[j + 1] & 255) << 8 |
                            (key0[j + 2] & 255) << 16 |
                            key0[j + 3] << 24;
            j += 4;
        }
        // Each new word is the word four back XORed with the previous word. At every fourth index,
        // the previous word is first rotated by 8, run through the S-box and XORed with rcon[i / 4
        // - 1]; i = 4 uses rcon[0]. The index expressions reduce to i - 1, i and i - 4.
        i = n;
        while (i < (k + 1) << 2) {
            int temp = w[i-1 >> 2 << 2 | i-1 & n-1];
            if (i % n == 0) {
                temp = substituteWord(m, rotateWord(temp, 8)) ^ rcon[i / n - 1];
            } else if (n > 6 && i % n == 4) {
                temp = substituteWord(m, temp);
            }
            w[i >> 2 << 2 | i & 3] = w[i-n >> 2 << 2 | i-n & 3] ^ temp;
            i += 1;
        }
        // Placeholder seed words.
        int[] id = new int[4];
        id[0] = 0;
        id[1] = 0;
        id[2] = 0;
        id[3] = 0;
        // Index 7 starts at 2, so decryptString still has a frame index if verifyCaller finds no
        // match. verifyCaller must run after this assignment because it writes into the new array.
        cipherTables = new Object[] { m, te0, te1, te2, te3, w, id, 2 };
        verifyCaller();
    }
    // Stores the stack index of the frame whose class and method name hash to the expected value.
    private static final void verifyCaller() {
        // Scans from index 1 upward and stops at the first frame whose class name plus method name
        // has the given hashCode. If nothing matches, index 7 keeps its earlier value. A failure
        // while reading one frame stores 4 but the scan goes on, so a later match still overrides
        // it; a failure outside the loop body stores 3.
        try {
            StackTraceElement[] e = Thread.currentThread().getStackTrace();
            int k = e.length;
            for (int i = 1; i < k; i += 1) {
                String s = "";
                try {
                    s += e[i].getClassName();
                    s += e[i].getMethodName();
                } catch (Exception ex) {
                    cipherTables[7] = 4;
                }
                if (s.hashCode() == 1753619063) {
                    cipherTables[7] = i;
                    return;
                }
            }
        } catch (Exception ex) {
            cipherTables[7] = 3;
        }
    }
    /**
     * Same-length output. XOR with a key stream that depends only on the tables and the caller
     * frame means a second call from the same frame restores the input. Null input throws at
     * toCharArray, outside the try. Empty input returns an empty string but still reads the stack.
     */
    static final String decryptString(String encrypted) {
        if (cipherTables == null) {
            initCipherTables();
        }
        // Reads the frame at the stored index, counted on this method's own stack. An index at or
        // past the stack's length throws here, outside the try, rather than returning partial
        // text.
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        String s = "";
        s += stackTrace[(Integer) cipherTables[7]].getClassName();
        s += stackTrace[(Integer) cipherTables[7]].getMethodName();
        int h0 = s.hashCode();
        // Each starting word is h0 mixed with one of the four seed words at index 6. The same
        // input decoded from a different class or method therefore gives different characters.
        int h1 = h0 ^ ((int[]) cipherTables[6])[0];
        int h2 = h0 ^ ((int[]) cipherTables[6])[1];
        int h3 = h0 ^ ((int[]) cipherTables[6])[2];
        int h4 = h0 ^ ((int[]) cipherTables[6])[3];
        int[] w = (int[]) cipherTables[5];
        int[] te0 = (int[]) cipherTables[1];
        int[] te1 = (int[]) cipherTables[2];
        int[] te2 = (int[]) cipherTables[3];
        int[] te3 = (int[]) cipherTables[4];
        byte[] sbox = (byte[]) cipherTables[0];
        // toCharArray returns a new array, so the argument string is left unchanged.
        char[] c = encrypted.toCharArray();
        try {
            for (int i = 0; i < c.length; i += 1) {
                if (i % 8 == 0) {
                    // Encrypt the running block to get the next eight characters of key stream.
                    int s0 = h1 ^ w[0];
                    int s1 = h2 ^ w[1];
                    int s2 = h3 ^ w[2];
                    int s3 = h4 ^ w[3];
                    int t0, t1, t2, t3;
                    int round;
                    // Each pass performs two full rounds, moving between s and t. round advances 4
                    // inside the body and 4 in the loop header, so passes start at 4, 12, 20 and
                    // 28. That gives eight rounds and leaves round at 36.
                    for (round = 4; round < 36; round += 4) {
                        t0 = te0[s0 & 255] ^ te1[s1 >> 8 & 255] ^ te2[s2 >> 16 & 255] ^ te3[s3 >>> 24] ^ w[round];
                        t1 = te0[s1 & 255] ^ te1[s2 >> 8 & 255] ^ te2[s3 >> 16 & 255] ^ te3[s0 >>> 24] ^ w[round + 1];
                        t2 = te0[s2 & 255] ^ te1[s3 >> 8 & 255] ^ te2[s0 >> 16 & 255] ^ te3[s1 >>> 24] ^ w[round + 2];
                        t3 = te0[s3 & 255] ^ te1[s0 >> 8 & 255] ^ te2[s1 >> 16 & 255] ^ te3[s2 >>> 24] ^ w[round + 3];
                        round += 4;
                        s0 = te0[t0 & 255] ^ te1[t1 >> 8 & 255] ^ te2[t2 >> 16 & 255] ^ te3[t3 >>> 24] ^ w[round];
                        s1 = te0[t1 & 255] ^ te1[t2 >> 8 & 255] ^ te2[t3 >> 16 & 255] ^ te3[t0 >>> 24] ^ w[round + 1];
                        s2 = te0[t2 & 255] ^ te1[t3 >> 8 & 255] ^ te2[t0 >> 16 & 255] ^ te3[t1 >>> 24] ^ w[round + 2];
                        s3 = te0[t3 & 255] ^ te1[t0 >> 8 & 255] ^ te2[t1 >> 16 & 255] ^ te3[t2 >>> 24] ^ w[round + 3];
                    }
                    // Ninth full round with w[36..39]. The last round then uses the plain S-box
                    // with no column mixing and w[40..43], the final four of the 44 key words.
                    t0 = te0[s0 & 255] ^ te1[s1 >> 8 & 255] ^ te2[s2 >> 16 & 255] ^ te3[s3 >>> 24] ^ w[round];
                    t1 = te0[s1 & 255] ^ te1[s2 >> 8 & 255] ^ te2[s3 >> 16 & 255] ^ te3[s0 >>> 24] ^ w[round + 1];
                    t2 = te0[s2 & 255] ^ te1[s3 >> 8 & 255] ^ te2[s0 >> 16 & 255] ^ te3[s1 >>> 24] ^ w[round + 2];
                    t3 = te0[s3 & 255] ^ te1[s0 >> 8 & 255] ^ te2[s1 >> 16 & 255] ^ te3[s2 >>> 24] ^ w[round + 3];
                    round += 4;
                    // Writing the last round straight into h1 to h4 makes them both this block's
                    // key stream and the next block's input.
                    h1 = (sbox[t0 & 255] & 255) ^ ((sbox[t1 >> 8 & 255] & 255) << 8) ^ ((sbox[t2 >> 16 & 255] & 255) << 16) ^ (sbox[t3 >>> 24] << 24) ^ w[round + 0];
                    h2 = (sbox[t1 & 255] & 255) ^ ((sbox[t2 >> 8 & 255] & 255) << 8) ^ ((sbox[t3 >> 16 & 255] & 255) << 16) ^ (sbox[t0 >>> 24] << 24) ^ w[round + 1];
                    h3 = (sbox[t2 & 255] & 255) ^ ((sbox[t3 >> 8 & 255] & 255) << 8) ^ ((sbox[t0 >> 16 & 255] & 255) << 16) ^ (sbox[t1 >>> 24] << 24) ^ w[round + 2];
                    h4 = (sbox[t3 & 255] & 255) ^ ((sbox[t0 >> 8 & 255] & 255) << 8) ^ ((sbox[t1 >> 16 & 255] & 255) << 16) ^ (sbox[t2 >>> 24] << 24) ^ w[round + 3];
                }
                // Each character takes 16 bits of key stream: even positions take a word's upper
                // half via >> 16, odd positions its lower half, and the char cast drops the rest.
                // For example, i = 10 gives 10 % 8 = 2, which is the upper half of h2 from the
                // block made at i = 8.
                switch (i % 8) {
                    case 0:
                        c[i] = (char) (c[i] ^ (h1 >> 16));
                        break;
                    case 1:
                        c[i] = (char) (c[i] ^ h1);
                        break;
                    case 2:
                        c[i] = (char) (c[i] ^ (h2 >> 16));
                        break;
                    case 3:
                        c[i] = (char) (c[i] ^ h2);
                        break;
                    case 4:
                        c[i] = (char) (c[i] ^ (h3 >> 16));
                        break;
                    case 5:
                        c[i] = (char) (c[i] ^ h3);
                        break;
                    case 6:
                        c[i] = (char) (c[i] ^ (h4 >> 16));
                        break;
                    case 7:
                        c[i] = (char) (c[i] ^ h4);
                        break;
                }
            }
        } catch (Exception ex) {
            // Return what was decoded so far.
        }
        return new String(c);
    }

    // Rotates the word right by num bits.
    private static final int commit(int m, int num) {
        // The same right rotation as rotateWord, called only from initCipherTablesK.
        int result = ((m << -num) | (m >>> num));
        return result;
    }
    // Runs each byte of the word through the S-box.
    private static final int getExtras(byte[] m, int num) {
        // The same S-box word substitution as substituteWord, called only from the key expansion
        // in initCipherTablesK.
        int result = ((m[14]) << 16);
        boolean failed = false;
        while (!failed) {
            try {
                result = ((m[num & 255]) & 255)
                        | (((m[num >> 8 & 255]) & 255) << 8)
                        | (((m[num >> 16 & 255]) & 255) << 16)
                        | ((m[num >> 24 & 255]) << 24);
                return result;
            } catch (Exception e) {
                failed = true;
            }
        }
        try {
            return m[num & 127] >> 8;
        } catch (Exception e) {
            return result;
        }
    }
    /**
     * Builds the table set for formatDate exactly as initCipherTables does for decryptString, but
     * stores it in cipherTablesK and ends with configure. The two routines therefore never share
     * tables or frame index.
     */
    private static final void initCipherTablesK() {
        int n2, r = 1;
        int i;
        int[] powers = new int[256];
        for (i = 0; i < powers.length; i += 1) {
            powers[i] = r;
            r ^= r<<1 ^ (r >>> 7)*283;
        }
        byte[] m = new byte[256];
        m[0] = 99;
        int[] te0 = new int[256];
        int[] te1 = new int[256];
        int[] te2 = new int[256];
        int[] te3 = new int[256];
        int[] rcon = new int[30];
        try {
            for (i = 0; i < 255; i += 1) {
                r = powers[255 - i];
                r |= r<<8;
                m[powers[i]] = (byte) (r ^ r>>4 ^ r>>5 ^ r>>6 ^ r>>7 ^ 99);
            }
            for (i = 0; i < te0.length; i += 1) {
                int x = m[i] & 255;
                n2 = x<<1 ^ (x>>>7)*283;
                r  = ((x ^ n2) << 24) & -1;
                r |= (x << 16);
                r |= (x << 8);
                r |= (n2);
                te0[i] = r;
                te1[i] = r<<8 | r>>>-8;
                te2[i] = r<<16 | r>>>-16;
                te3[i] = r<<24 | r>>>-24;
            }
            r = 1;
            for (i = 0; i < rcon.length; i += 1) {
                rcon[i] = r;
                r = r << 1 ^ (r >>> 7) * 283;
            }
        } catch (Exception ex) {
            // The tables stay as far as they were filled.
        }
        // Placeholder key bytes.
        byte[] key0 = new byte[16];
        key0[0] = (byte) 0;
        key0[1] = (byte) 0;
        key0[2] = (byte) 0;
        key0[3] = (byte) 0;
        key0[4] = (byte) 0;
        key0[5] = (byte) 0;
        key0[6] = (byte) 0;
        key0[7] = (byte) 0;
        key0[8] = (byte) 0;
        key0[9] = (byte) 0;
        key0[10] = (byte) 0;
        key0[11] = (byte) 0;
        key0[12] = (byte) 0;
        key0[13] = (byte) 0;
        key0[14] = (byte) 0;
        key0[15] = (byte) 0;
        int j = 0;
        int n = 4;
        int k = 6 + n;
        int[] w = new int[(k + 1) << 2];
        while (j < 16) {
            w[j / n + j & n-1] =
                    (key0[j] & 255) |
                            (key0[j + 1] & 255) << 8 |
                            (key0[j + 2] & 255) << 16 |
                            key0[j + 3] << 24;
            j += 4;
        }
        i = n;
        while (i < (k + 1) << 2) {
            int temp = w[i-1 >> 2 << 2 | i-1 & n-1];
            if (i % n == 0) {
                temp = getExtras(m, commit(temp, 8)) ^ rcon[i / n - 1];
            } else if (n > 6 && i % n == 4) {
                temp = getExtras(m, temp);
            }
            w[i >> 2 << 2 | i & 3] = w[i-n >> 2 << 2 | i-n & 3] ^ temp;
            i += 1;
        }
        // Placeholder seed words.
        int[] id = new int[4];
        id[0] = 0;
        id[1] = 0;
        id[2] = 0;
        id[3] = 0;
        // configure must run after this assignment because it writes into cipherTablesK[7]; until
        // it does, the index is 2.
        cipherTablesK = new Object[] { m, te0, te1, te2, te3, w, id, 2 };
        configure();
    }
    // Stores the stack index of the frame whose class and method name hash to the expected value.
    private static final void configure() {
        // Same scan as verifyCaller, but with a different target hash and writing into
        // cipherTablesK. A read failure mid-scan stores 4 and the scan continues; any other
        // failure stores 3.
        try {
            StackTraceElement[] e = Thread.currentThread().getStackTrace();
            int k = e.length;
            for (int i = 1; i < k; i += 1) {
                String s = "";
                try {
                    s += e[i].getClassName();
                    s += e[i].getMethodName();
                } catch (Exception ex) {
                    cipherTablesK[7] = 4;
                }
                if (s.hashCode() == -14568534) {
                    cipherTablesK[7] = i;
                    return;
                }
            }
        } catch (Exception ex) {
            cipherTablesK[7] = 3;
        }
    }
    /**
     * Despite the name, no date handling takes place. It applies the same key-stream XOR as
     * decryptString, using cipherTablesK and the frame index found by configure. Output has the
     * input's length, null input throws before the try, and a second call from the same frame
     * restores the input.
     */
    static final String formatDate(String encrypted) {
        if (cipherTablesK == null) {
            initCipherTablesK();
        }
        // The stored index is counted on this method's stack. An index past its end throws here,
        // outside the try.
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        String s = "";
        s += stackTrace[(Integer) cipherTablesK[7]].getClassName();
        s += stackTrace[(Integer) cipherTablesK[7]].getMethodName();
        int h0 = s.hashCode();
        int h1 = h0 ^ ((int[]) cipherTablesK[6])[0];
        int h2 = h0 ^ ((int[]) cipherTablesK[6])[1];
        int h3 = h0 ^ ((int[]) cipherTablesK[6])[2];
        int h4 = h0 ^ ((int[]) cipherTablesK[6])[3];
        int[] w = (int[]) cipherTablesK[5];
        int[] te0 = (int[]) cipherTablesK[1];
        int[] te1 = (int[]) cipherTablesK[2];
        int[] te2 = (int[]) cipherTablesK[3];
        int[] te3 = (int[]) cipherTablesK[4];
        byte[] sbox = (byte[]) cipherTablesK[0];
        // The argument string stays unchanged; only this copy is modified.
        char[] c = encrypted.toCharArray();
        try {
            for (int i = 0; i < c.length; i += 1) {
                if (i % 8 == 0) {
                    // Encrypt the running block to get the next eight characters of key stream.
                    int s0 = h1 ^ w[0];
                    int s1 = h2 ^ w[1];
                    int s2 = h3 ^ w[2];
                    int s3 = h4 ^ w[3];
                    int t0, t1, t2, t3;
                    int round;
                    // Same eight-round loop as in decryptString, leaving round at 36 for the ninth
                    // and final rounds below.
                    for (round = 4; round < 36; round += 4) {
                        t0 = te0[s0 & 255] ^ te1[s1 >> 8 & 255] ^ te2[s2 >> 16 & 255] ^ te3[s3 >>> 24] ^ w[round];
                        t1 = te0[s1 & 255] ^ te1[s2 >> 8 & 255] ^ te2[s3 >> 16 & 255] ^ te3[s0 >>> 24] ^ w[round + 1];
                        t2 = te0[s2 & 255] ^ te1[s3 >> 8 & 255] ^ te2[s0 >> 16 & 255] ^ te3[s1 >>> 24] ^ w[round + 2];
                        t3 = te0[s3 & 255] ^ te1[s0 >> 8 & 255] ^ te2[s1 >> 16 & 255] ^ te3[s2 >>> 24] ^ w[round + 3];
                        round += 4;
                        s0 = te0[t0 & 255] ^ te1[t1 >> 8 & 255] ^ te2[t2 >> 16 & 255] ^ te3[t3 >>> 24] ^ w[round];
                        s1 = te0[t1 & 255] ^ te1[t2 >> 8 & 255] ^ te2[t3 >> 16 & 255] ^ te3[t0 >>> 24] ^ w[round + 1];
                        s2 = te0[t2 & 255] ^ te1[t3 >> 8 & 255] ^ te2[t0 >> 16 & 255] ^ te3[t1 >>> 24] ^ w[round + 2];
                        s3 = te0[t3 & 255] ^ te1[t0 >> 8 & 255] ^ te2[t1 >> 16 & 255] ^ te3[t2 >>> 24] ^ w[round + 3];
                    }
                    t0 = te0[s0 & 255] ^ te1[s1 >> 8 & 255] ^ te2[s2 >> 16 & 255] ^ te3[s3 >>> 24] ^ w[round];
                    t1 = te0[s1 & 255] ^ te1[s2 >> 8 & 255] ^ te2[s3 >> 16 & 255] ^ te3[s0 >>> 24] ^ w[round + 1];
                    t2 = te0[s2 & 255] ^ te1[s3 >> 8 & 255] ^ te2[s0 >> 16 & 255] ^ te3[s1 >>> 24] ^ w[round + 2];
                    t3 = te0[s3 & 255] ^ te1[s0 >> 8 & 255] ^ te2[s1 >> 16 & 255] ^ te3[s2 >>> 24] ^ w[round + 3];
                    round += 4;
                    h1 = (sbox[t0 & 255] & 255) ^
                            ((sbox[t1 >> 8 & 255] & 255) << 8) ^
                            ((sbox[t2 >> 16 & 255] & 255) << 16) ^
                            (sbox[t3 >>> 24] << 24) ^ w[round + 0];
                    h2 = (sbox[t1 & 255] & 255) ^
                            ((sbox[t2 >> 8 & 255] & 255) << 8) ^
                            ((sbox[t3 >> 16 & 255] & 255) << 16) ^
                            (sbox[t0 >>> 24] << 24) ^ w[round + 1];
                    h3 = (sbox[t2 & 255] & 255) ^
                            ((sbox[t3 >> 8 & 255] & 255) << 8) ^
                            ((sbox[t0 >> 16 & 255] & 255) << 16) ^
                            (sbox[t1 >>> 24] << 24) ^ w[round + 2];
                    h4 = (sbox[t3 & 255] & 255) ^
                            ((sbox[t0 >> 8 & 255] & 255) << 8) ^
                            ((sbox[t1 >> 16 & 255] & 255) << 16) ^
                            (sbox[t2 >>> 24] << 24) ^ w[round + 3];
                }
                // The (int) casts change nothing, since the char is widened for XOR anyway, so
                // each case matches decryptString's switch character for character.
                switch (i % 8) {
                    case 0: {
                        c[i] = (char) ((int) c[i] ^ (h1 >> 16));
                        break;
                    }
                    case 1: {
                        c[i] = (char) ((int) c[i] ^ h1);
                        break;
                    }
                    case 2: {
                        c[i] = (char) ((int) c[i] ^ (h2 >> 16));
                        break;
                    }
                    case 3: {
                        c[i] = (char) ((int) c[i] ^ h2);
                        break;
                    }
                    case 4: {
                        c[i] = (char) ((int) c[i] ^ (h3 >> 16));
                        break;
                    }
                    case 5: {
                        c[i] = (char) ((int) c[i] ^ h3);
                        break;
                    }
                    case 6: {
                        c[i] = (char) ((int) c[i] ^ (h4 >> 16));
                        break;
                    }
                    case 7: {
                        c[i] = (char) ((int) c[i] ^ h4);
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            // Return what was decoded so far.
        }
        return new String(c);
    }
}
