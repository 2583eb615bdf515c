/*
 * Holds one stored location record: its id, uuid, timestamp and parsed JSON payload. Unlock and
 * destroy requests go back to the LocationDAO it was given. The constructor picks JSONObject or
 * JSONArray parsing from the first character of the stored text, and logs a message if parsing
 * fails. The message text comes from passing a string through decryptPrimary and then
 * decryptSecondary. These are two parallel routines that each build AES-128 lookup tables and a
 * round-key schedule once into a static array, seed a 128-bit state from the hash of a stack
 * frame's class and method name, and XOR the input's chars with a keystream made by repeatedly
 * encrypting that state.
 */
package com.dorbefen.locationmanager.data;

import com.dorbefen.locationmanager.logger.TSLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationModel {
    /**
     * Row id supplied by the caller; it is public and is also returned by getId.
     */
    public Integer id = null;
    /**
     * Parsed payload: a JSONObject, a JSONArray, or null when the constructor's parse failed.
     */
    public Object json = null;

    private String uuid;
    private String timestamp;
    /**
     * Set by destroy before the DAO call, so it reads true even when the DAO reports failure.
     */
    public boolean destroyed = false;

    /**
     * Target of unlock and destroy; if it is null, both calls throw NullPointerException.
     */
    private LocationDAO dao = null;

    /**
     * Stores the row fields and parses strJson by its first character. A JSONException from the
     * parser, or the one thrown for any other first character, is caught and logged, and json
     * stays null. An empty string makes charAt(0) throw StringIndexOutOfBoundsException and a null
     * one throws NullPointerException; neither is caught here.
     */
    public LocationModel(LocationDAO dao, Integer id, String uuid, String timestamp, String strJson) {
        this.dao = dao;
        this.id = id;
        this.uuid = uuid;
        this.timestamp = timestamp;

        // Determine whether we're dealing with an Object or Array.
        try {
            switch (strJson.charAt(0)) {
                case '{' :
                    this.json = new JSONObject(strJson);
                    break;
                case '[':
                    this.json = new JSONArray(strJson);
                    break;
                default:
                    // Any other leading character, such as whitespace before the bracket, is
                    // rejected here and reaches the catch below like a parse failure.
                    // decryptPrimary runs first and its output is the input to decryptSecondary.
                    throw new JSONException(LocationModel.decryptSecondary(LocationModel.decryptPrimary("")));
            }
        } catch (JSONException e) {
            // Logs the same two-step transformed text, followed by the parser's own message.
            TSLog.logger.error(TSLog.error(LocationModel.decryptSecondary(LocationModel.decryptPrimary("")) + e.getMessage()));
            e.printStackTrace();
        }

    }

    public Boolean unlock() { return dao.unlock(this); }
    public Boolean destroy() { destroyed = true; return dao.destroy(this); }

    public Integer getId() { return id; }
    public Object getJson() { return json; }
    public String getUUID() { return uuid; }
    public String getTimestamp() { return timestamp; }


    /**
     * Built lazily by createSecondaryTables. Slots 0 to 4 hold the S-box and four T-tables, slot 5
     * the 44-word round-key schedule, slot 6 four seed words and slot 7 an Integer stack-frame
     * index. It stays null until the first decryptSecondary call.
     */
    private static Object[] secondaryTables;
    // Rotates the word right by the given number of bits.
    private static final int rotateWord(int word, int bits)
    {
        // A shift by -bits uses only the low five bits of the count, so this is a left shift by 32
        // - bits, and the result is a right rotation. With bits = 8, 0x11223344 becomes
        // 0x44112233.
        return word >>> bits | word << -bits;
    }
    /**
     * Passes each of the four bytes of word through table T in place. The top byte is not masked
     * after lookup, but shifting the sign-extended byte left by 24 drops the extra bits, so the
     * result matches the masked form.
     */
    private static final int substituteWord(byte[] T, int word)
    {
        try
        {
            return (T[word&0x000000ff]&0x000000ff) |
                   ((T[(word>>8)&0x000000ff]&0x000000ff)<<8) |
                   ((T[(word>>16)&0x000000ff]&0x000000ff)<<16) |
                   (T[(word>>24)&0x000000ff]<<24);
        }
        catch (Exception ex)
        {
            return T[word & 0x7f] >> 8;
        }
    }
    /**
     * The array must exist before findCallerIndex runs, because that method writes into slot 7.
     */
    private static final void initSecondaryTables() {
        createSecondaryTables();
        findCallerIndex();
    }
    /**
     * Walks the current stack trace from frame 1. It stores in slot 7 the index of the first frame
     * whose class name plus method name has the fixed String hash below. If none matches, slot 7
     * keeps the default 2; 4 is stored if reading a frame throws, and 3 if the walk itself throws.
     * The index is counted in this method's own trace, which still holds the frames of
     * findCallerIndex and initSecondaryTables. decryptSecondary later reads that index in its own
     * trace, where those two frames are gone.
     */
    private static final void findCallerIndex() {
        try {
            StackTraceElement[] trace = Thread.currentThread().getStackTrace();
            int N = trace.length;
            // Find the stack frame whose class and method name hash to the expected value.
            for (int i = 1; i < N; i++) {
                StringBuilder hashBuilder = new StringBuilder();
                try {
                    hashBuilder.append(trace[i].getClassName()).append(trace[i].getMethodName());
                } catch (Exception ex) {
                    secondaryTables[7] = 4;
                } finally {
                    // The test sits in finally, so it also runs after a failed frame read, using
                    // whatever the builder holds.
                    if (hashBuilder.toString().hashCode() == 1067030930) {
                        secondaryTables[7] = i;
                        return;
                    }
                }
            }
        } catch (Exception ex1) {
            secondaryTables[7] = 3;
        }
    }

    /**
     * Builds the AES S-box, the four encryption T-tables and the AES-128 key schedule from the key
     * bytes below. It stores them, with four seed words, in a fresh eight-slot array. Slot 7 is
     * set to 2 first, so a frame index exists even if findCallerIndex matches nothing.
     */
    private static final void createSecondaryTables() {
        final int[] alogtable = new int[256];
        final byte[] S = new byte[256];
        final int[] T1 = new int[256];
        final int[] T2 = new int[256];
        final int[] T3 = new int[256];
        final int[] T4 = new int[256];
        final int[] rcon = new int[30];
        secondaryTables = new Object[8];
        secondaryTables[7] = 2;

        // Generate the 256 byte values in the GF(2^8).
        int value = 1;
        // Each step multiplies value by 3 in GF(2^8) with reduction polynomial 0x11B (283). value
        // ^ (value << 1) is value * 3, and XORing 283 when bit 7 was set clears bit 8. Starting
        // from 1 this gives 1, 3, 5, 15, 17, and so on; 3 generates all 255 nonzero bytes, so
        // alogtable[255] returns to 1.
        for (int i = 0; i < 256; i++) {
            alogtable[i] = value;
            value ^= (value << 1) ^ ((value >>> 7) * 283);
        }

        // From alog values calculate the S-box.
        S[0] = 0x63;
        // alogtable[255 - i] is the inverse of alogtable[i], because 3^(255-i) times 3^i is 3^255
        // = 1. For i = 0 both are 1: inv becomes 0x101, the XOR of its shifts by 4 to 7 with 0x63
        // gives 0x17C, and the byte cast stores S[1] = 0x7C.
        for (int i = 0; i < 255; i++) {
            // Multiplicative inverse of GF(2^8) value.
            int inv = alogtable[255 - i];
            // Affine transformation.
            inv |= inv << 8;
            // Copying the byte into bits 8 to 15 lets the right shifts by 4 to 7 act as left
            // rotations by 4 to 1 within the low byte, which is the AES affine map. The byte cast
            // drops the higher bits.
            inv ^= (inv >> 4) ^ (inv >> 5) ^ (inv >> 6)
                   ^ (inv >> 7) ^ 0x63;
            S[alogtable[i]] = (byte)inv;
        }

        // Each T1 entry packs the MixColumns column for S-box output s as the bytes 2s, s, s, 3s,
        // from low to high. T2 to T4 are the same word rotated left by 8, 16 and 24 bits. For i =
        // 0: s = 0x63, 2s = 0xC6, 3s = 0xA5, so T1[0] = 0xA56363C6.
        for (int i = 0; i < 256; i++) {
            int s = S[i] & 0xff;
            // s is below 256, so XORing 283 when bit 7 is set keeps gmul2 within one byte.
            int gmul2 = (s << 1) ^ ((s >>> 7) * 283);
            int gmul3 = gmul2 ^ s;

            value = (gmul3 << 24) ^ (s << 16) ^ (s << 8) ^ (gmul2);
            value &= 0xffffffff;

            T1[i] = value;
            T2[i] = (value << 8) | (value >>> 24);
            T3[i] = (value << 16) | (value >>> 16);
            T4[i] = (value << 24) | (value >>> 8);
        }

        // Round constants are successive doublings in GF(2^8): 1, 2, 4, ..., 0x80, 0x1B, 0x36.
        // Only the first ten are read, through the index i / keyWords - 1 for i = 4, 8, ..., 40.
        value = 1;
        for (int i = 0; i < rcon.length; i++) {
            rcon[i] = value;
            value = (value << 1) ^ ((value >>> 7) * 283);
        }

        // Cipher key
        byte[] aPS = {
                (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
                (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00
        };

        // #rijndaelKeySetupEnc

        int keyWords = 4;
        // Four key words give 10 rounds and (10 + 1) * 4 = 44 round-key words.
        int nRounds = keyWords + 6;
        int[] rk = new int[(nRounds + 1) * 4];

        // Loads the 16 key bytes into rk[0..3] as four little-endian words; for k from 0 to 3 the
        // index expression reduces to k.
        for (int i = 0, k = 0; i < aPS.length; k++) {
            rk[((k >> 2) * 4 + k) & 3] =
                    ((aPS[i] & 0xff)) |
                            ((aPS[i + 1] & 0xff) << 8) |
                            ((aPS[i + 2] & 0xff) << 16) |
                            (aPS[i + 3] << 24);
            i += 4;
        }
        int limit = (nRounds + 1) << 2;
        // AES key expansion. Each new word is the word four places back XORed with temp, the
        // previous word. At every fourth position temp is first rotated, passed through the S-box
        // and XORed with a round constant. With little-endian packing, a right rotation by 8 moves
        // the first byte to the top, which matches RotWord. The keyWords > 6 branch is for 256-bit
        // keys and is never taken with keyWords = 4.
        for (int i = keyWords; i < limit; i++) {
            int temp = rk[((i - 1) >> 2) * 4 + ((i - 1) & 3)];
            if ((i % keyWords) == 0) {
                temp = substituteWord(S, rotateWord(temp, 8)) ^ rcon[(i / keyWords) - 1];
            } else if ((keyWords > 6) && ((i % keyWords) == 4)) {
                temp = substituteWord(S, temp);
            }

            rk[(i >> 2) * 4 + (i & 3)] = rk[((i - keyWords) >> 2) * 4 + ((i - keyWords) & 3)] ^ temp;
        }

        secondaryTables[0] = S;
        secondaryTables[1] = T1;
        secondaryTables[2] = T2;
        secondaryTables[3] = T3;
        secondaryTables[4] = T4;
        secondaryTables[5] = rk;
        // Four fixed words that decryptSecondary XORs with the caller hash to form its starting
        // state.
        secondaryTables[6] = new int[]{
                -1722601605,
                -1194750038,
                -1998882138,
                2116131122
        };
    }

    /**
     * XORs each char of input with a 16-bit keystream value and returns the result, so a second
     * pass with the same caller frame restores the input. The keystream depends on the class and
     * method name of the stack frame at the slot-7 index, so the output changes with the calling
     * method. Empty input gives an empty string; null input throws NullPointerException.
     */
    static final String decryptSecondary(String input)
    {
        int x0;
        int x1;
        int x2;
        int x3;
        byte[] S;
        int[] rk;
        int[] T1;
        int[] T2;
        int[] T3;
        int[] T4;

        // The tables are built on the first call and reused on later calls.
        if (secondaryTables == null) {
            initSecondaryTables();
        }
        
        {
            StackTraceElement[] trace = Thread.currentThread().getStackTrace();
            // The slot-7 Integer picks a frame of this call's own stack, and that frame's name
            // hash goes into all four state words. An index at or past the trace length throws
            // ArrayIndexOutOfBoundsException.
            String key = trace[((Integer) secondaryTables[7]).intValue()].getClassName() + trace[((Integer) secondaryTables[7]).intValue()].getMethodName();
            int hash = key.hashCode();

            // #rijndaelEncrypt
            {
                int[] ni = (int[]) secondaryTables[6];
                x0 = hash ^ ni[0];
                x1 = hash ^ ni[1];
                x2 = hash ^ ni[2];
                x3 = hash ^ ni[3];
            }

            rk = (int[]) secondaryTables[5];
            T1 = (int[]) secondaryTables[1];
            T2 = (int[]) secondaryTables[2];
            T3 = (int[]) secondaryTables[3];
            T4 = (int[]) secondaryTables[4];
            S  = (byte[]) secondaryTables[0];
        }

        // Works on a char copy; the String passed in is not changed.
        char[] decryptedData = input.toCharArray();
        int len = decryptedData.length;

        for (int i = 0; i < len; i++) {
            // At every eighth char the 128-bit state is encrypted with AES-128 and replaced by the
            // result, so blocks chain as in output feedback mode. Each block yields eight 16-bit
            // keystream values. For a 20-char input, blocks are made at i = 0, 8 and 16, and chars
            // 16 to 19 use only x0 and x1 of the third block.
            if (i % 8 == 0) {
                // Initial AddRoundKey with round-key words 0 to 3.
                int t0 = x0 ^ rk[0],
                        t1 = x1 ^ rk[1],
                        t2 = x2 ^ rk[2],
                        t3 = x3 ^ rk[3];

                int offset = 4;
                // Each pass runs two full rounds and consumes eight round-key words. offset moves
                // 4, 12, 20, 28, 36, so four passes cover rounds 1 to 8.
                while (offset < 36) {
                    int y0 = T1[t0 & 0xff] ^
                            T2[(t1 >> 8) & 0xff] ^
                            T3[(t2 >> 16) & 0xff] ^
                            T4[t3 >>> 24] ^ rk[offset++];

                    int y1 = T1[t1 & 0xff] ^
                            T2[(t2 >> 8) & 0xff] ^
                            T3[(t3 >> 16) & 0xff] ^
                            T4[t0 >>> 24] ^ rk[offset++];

                    int y2 = T1[t2 & 0xff] ^
                            T2[(t3 >> 8) & 0xff] ^
                            T3[(t0 >> 16) & 0xff] ^
                            T4[t1 >>> 24] ^ rk[offset++];

                    int y3 = T1[t3 & 0xff] ^
                            T2[(t0 >> 8) & 0xff] ^
                            T3[(t1 >> 16) & 0xff] ^
                            T4[t2 >>> 24] ^ rk[offset++];

                    t0 = T1[y0 & 0xff] ^
                            T2[(y1 >> 8) & 0xff] ^
                            T3[(y2 >> 16) & 0xff] ^
                            T4[y3 >>> 24] ^ rk[offset++];

                    t1 = T1[y1 & 0xff] ^
                            T2[(y2 >> 8) & 0xff] ^
                            T3[(y3 >> 16) & 0xff] ^
                            T4[y0 >>> 24] ^ rk[offset++];

                    t2 = T1[y2 & 0xff] ^
                            T2[(y3 >> 8) & 0xff] ^
                            T3[(y0 >> 16) & 0xff] ^
                            T4[y1 >>> 24] ^ rk[offset++];

                    t3 = T1[y3 & 0xff] ^
                            T2[(y0 >> 8) & 0xff] ^
                            T3[(y1 >> 16) & 0xff] ^
                            T4[y2 >>> 24] ^ rk[offset++];
                }

                // Round 9 uses rk[36..39]. Each output word takes byte 0 of one state word and
                // bytes 1, 2 and 3 of the next three, which is the ShiftRows pattern.
                int y0 = T1[t0 & 0xff] ^
                        T2[(t1 >> 8) & 0xff] ^
                        T3[(t2 >> 16) & 0xff] ^
                        T4[t3 >>> 24] ^ rk[offset++];

                int y1 = T1[t1 & 0xff] ^
                        T2[(t2 >> 8) & 0xff] ^
                        T3[(t3 >> 16) & 0xff] ^
                        T4[t0 >>> 24] ^ rk[offset++];

                int y2 = T1[t2 & 0xff] ^
                        T2[(t3 >> 8) & 0xff] ^
                        T3[(t0 >> 16) & 0xff] ^
                        T4[t1 >>> 24] ^ rk[offset++];

                int y3 = T1[t3 & 0xff] ^
                        T2[(t0 >> 8) & 0xff] ^
                        T3[(t1 >> 16) & 0xff] ^
                        T4[t2 >>> 24] ^ rk[offset++];

                // Round 10 has no MixColumns, so it applies the plain S-box byte by byte and XORs
                // rk[40..43]. The unmasked top byte loses its sign bits in the shift by 24.
                x0 = ((S[y0 & 0xff]&0x000000ff) |
                        ((S[(y1>>8) & 0xff]&0x000000ff)<<8) |
                        ((S[(y2>>16) & 0xff]&0x000000ff)<<16) |
                        (S[y3>>>24]<<24)) ^ rk[offset++];

                x1 = ((S[y1 & 0xff]&0x000000ff) |
                        ((S[(y2>>8) & 0xff]&0x000000ff)<<8) |
                        ((S[(y3>>16) & 0xff]&0x000000ff)<<16) |
                        (S[y0>>>24]<<24)) ^ rk[offset++];

                x2 = ((S[y2 & 0xff]&0x000000ff) |
                        ((S[(y3>>8) & 0xff]&0x000000ff)<<8) |
                        ((S[(y0>>16) & 0xff]&0x000000ff)<<16) |
                        (S[y1>>>24]<<24)) ^ rk[offset++];

                x3 = ((S[y3 & 0xff]&0x000000ff) |
                        ((S[(y0>>8) & 0xff]&0x000000ff)<<8) |
                        ((S[(y1>>16) & 0xff]&0x000000ff)<<16) |
                        (S[y2>>>24]<<24)) ^ rk[offset];
            }

            try {
                // Char i uses word (i % 8) / 2 of the current block: the high 16 bits at even
                // positions and the low 16 bits at odd ones. The char cast keeps only the low 16
                // bits of the XOR. For example, i = 5 takes the low half of x2.
                switch (i % 8) {
                    case 0: decryptedData[i] = (char) (x0 >> 16 ^ decryptedData[i]); break;
                    case 1: decryptedData[i] = (char) (x0 ^ decryptedData[i]); break;
                    case 2: decryptedData[i] = (char) (x1 >> 16 ^ decryptedData[i]); break;
                    case 3: decryptedData[i] = (char) (x1 ^ decryptedData[i]); break;
                    case 4: decryptedData[i] = (char) (x2 >> 16 ^ decryptedData[i]); break;
                    case 5: decryptedData[i] = (char) (x2 ^ decryptedData[i]); break;
                    case 6: decryptedData[i] = (char) (x3 >> 16 ^ decryptedData[i]); break;
                    case 7: decryptedData[i] = (char) (x3 ^ decryptedData[i]); break;
                }
            } catch (Exception ex2){}
        }

        return new String(decryptedData);

    }

    /**
     * Same slot layout as secondaryTables, held separately and built by createPrimaryTables for
     * decryptPrimary.
     */
    private static Object[] primaryTables;
    // Rotates the word right by the given number of bits.
    private static final int rotateWordCopy(int word, int bits)
    {
        // Same right rotation as rotateWord.
        return word >>> bits | word << -bits;
    }
    /**
     * Same byte-wise S-box substitution as substituteWord.
     */
    private static final int substituteWordCopy(byte[] T, int word)
    {
        try
        {
            return (T[word&0x000000ff]&0x000000ff) |
                    ((T[(word>>8)&0x000000ff]&0x000000ff)<<8) |
                    ((T[(word>>16)&0x000000ff]&0x000000ff)<<16) |
                    (T[(word>>24)&0x000000ff]<<24);
        }
        catch (Exception ex)
        {
            return T[word & 0x7f] >> 8;
        }
    }
    /**
     * Same order as initSecondaryTables: the array must exist before the frame search writes slot
     * 7.
     */
    private static final void initPrimaryTables() {
        createPrimaryTables();
        findPrimaryCallerIndex();
    }
    /**
     * Same frame search as findCallerIndex, but it matches a different hash constant and writes
     * primaryTables. The values 2, 3 and 4 mean the same as there.
     */
    private static final void findPrimaryCallerIndex() {
        try {
            StackTraceElement[] trace = Thread.currentThread().getStackTrace();
            int N = trace.length;
            // Find the stack frame whose class and method name hash to the expected value.
            for (int i = 1; i < N; i++) {
                StringBuilder hashBuilder = new StringBuilder();
                try {
                    hashBuilder.append(trace[i].getClassName()).append(trace[i].getMethodName());
                } catch (Exception ex) {
                    primaryTables[7] = 4;
                } finally {
                    if (hashBuilder.toString().hashCode() == 764326236) {
                        primaryTables[7] = i;
                        return;
                    }
                }
            }
        } catch (Exception ex1) {
            primaryTables[7] = 3;
        }
    }

    /**
     * Repeats createSecondaryTables step for step. Its key bytes match those used there, so slots
     * 0 to 5 come out equal; only the seed words in slot 6 differ.
     */
    final private static void createPrimaryTables() {
        final int[] alogtablePrimary = new int[256];
        final byte[] SPrimary = new byte[256];
        final int[] T1Primary = new int[256];
        final int[] T2Primary = new int[256];
        final int[] T3Primary = new int[256];
        final int[] T4Primary = new int[256];
        final int[] rconPrimary = new int[30];
        primaryTables = new Object[8];
        primaryTables[7] = 2;

        // Generate the 256 byte values in the GF(2^8).
        int value = 1;
        // Multiply-by-3 walk through GF(2^8), as in createSecondaryTables.
        for (int i = 0; i < 256; i++) {
            alogtablePrimary[i] = value;
            value ^= (value << 1) ^ ((value >>> 7) * 283);
        }

        // From alog values calculate the S-box.
        SPrimary[0] = 0x63;
        // Inverse via alogtablePrimary[255 - i], then the affine map, as in createSecondaryTables.
        for (int i = 0; i < 255; i++) {
            // Multiplicative inverse of GF(2^8) value.
            int inv = alogtablePrimary[255 - i];
            // Affine transformation.
            inv |= inv << 8;
            inv ^= (inv >> 4) ^ (inv >> 5) ^ (inv >> 6)
                    ^ (inv >> 7) ^ 0x63;
            SPrimary[alogtablePrimary[i]] = (byte)inv;
        }

        // Same packing of MixColumns columns into four rotated T-tables.
        for (int i = 0; i < 256; i++) {
            int s = SPrimary[i] & 0xff;
            int gmul2 = (s << 1) ^ ((s >>> 7) * 283);
            int gmul3 = gmul2 ^ s;

            value = (gmul3 << 24) ^ (s << 16) ^ (s << 8) ^ (gmul2);
            value &= 0xffffffff;

            T1Primary[i] = value;
            T2Primary[i] = (value << 8) | (value >>> 24);
            T3Primary[i] = (value << 16) | (value >>> 16);
            T4Primary[i] = (value << 24) | (value >>> 8);
        }

        value = 1;
        // Same doubling sequence of round constants.
        for (int i = 0; i < rconPrimary.length; i++) {
            rconPrimary[i] = value;
            value = (value << 1) ^ ((value >>> 7) * 283);
        }

        // Cipher key
        byte[] aPS = {
                (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
                (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
                (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
                (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00
        };

        // #rijndaelKeySetupEnc

        int keyWords = 4;
        int nRounds = keyWords + 6;
        int[] rk = new int[(nRounds + 1) * 4];

        for (int i = 0, k = 0; i < aPS.length; k++) {
            rk[((k >> 2) * 4 + k) & 3] =
                    ((aPS[i] & 0xff)) |
                            ((aPS[i + 1] & 0xff) << 8) |
                            ((aPS[i + 2] & 0xff) << 16) |
                            (aPS[i + 3] << 24);
            i += 4;
        }
        int limit = (nRounds + 1) << 2;
        // Same AES-128 key expansion into 44 words.
        for (int i = keyWords; i < limit; i++) {
            int temp = rk[((i - 1) >> 2) * 4 + ((i - 1) & 3)];
            if ((i % keyWords) == 0) {
                temp = substituteWordCopy(SPrimary, rotateWordCopy(temp, 8)) ^ rconPrimary[(i / keyWords) - 1];
            } else if ((keyWords > 6) && ((i % keyWords) == 4)) {
                temp = substituteWordCopy(SPrimary, temp);
            }

            rk[(i >> 2) * 4 + (i & 3)] = rk[((i - keyWords) >> 2) * 4 + ((i - keyWords) & 3)] ^ temp;
        }

        primaryTables[0] = SPrimary;
        primaryTables[1] = T1Primary;
        primaryTables[2] = T2Primary;
        primaryTables[3] = T3Primary;
        primaryTables[4] = T4Primary;
        primaryTables[5] = rk;
        // Seed words XORed with the caller hash to form decryptPrimary's starting state.
        primaryTables[6] = new int[]{
                -732410763,
                1377545685,
                1437844772,
                560963730
        };
    }

    /**
     * Same keystream XOR as decryptSecondary, seeded from primaryTables and this routine's own
     * caller frame. In the constructor, its output is passed directly to decryptSecondary.
     */
    final static String decryptPrimary(String input)
    {
        int x0;
        int x1;
        int x2;
        int x3;
        byte[] S;
        int[] rk;
        int[] T1;
        int[] T2;
        int[] T3;
        int[] T4;

        // Built on the first call, like the secondary tables.
        if (primaryTables == null) {
            initPrimaryTables();
        }

        {
            StackTraceElement[] trace = Thread.currentThread().getStackTrace();
            // The frame at the slot-7 index seeds the state, so a different calling method gives a
            // different keystream.
            String key = trace[((Integer) primaryTables[7]).intValue()].getClassName() + trace[((Integer) primaryTables[7]).intValue()].getMethodName();
            int hash = key.hashCode();

            // #rijndaelEncrypt
            {
                int[] ni = (int[]) primaryTables[6];
                x0 = hash ^ ni[0];
                x1 = hash ^ ni[1];
                x2 = hash ^ ni[2];
                x3 = hash ^ ni[3];
            }

            rk = (int[]) primaryTables[5];
            T1 = (int[]) primaryTables[1];
            T2 = (int[]) primaryTables[2];
            T3 = (int[]) primaryTables[3];
            T4 = (int[]) primaryTables[4];
            S  = (byte[]) primaryTables[0];
        }

        char[] decryptedData = input.toCharArray();
        int len = decryptedData.length;

        for (int i = 0; i < len; i++) {
            // A new AES-128 block is made every eighth char, and each block's output becomes the
            // next block's input.
            if (i % 8 == 0) {
                int t0 = x0 ^ rk[0],
                        t1 = x1 ^ rk[1],
                        t2 = x2 ^ rk[2],
                        t3 = x3 ^ rk[3];

                int offset = 4;
                // Rounds 1 to 8, two per pass, as in decryptSecondary.
                while (offset < 36) {
                    int y0 = T1[t0 & 0xff] ^
                            T2[(t1 >> 8) & 0xff] ^
                            T3[(t2 >> 16) & 0xff] ^
                            T4[t3 >>> 24] ^ rk[offset++];

                    int y1 = T1[t1 & 0xff] ^
                            T2[(t2 >> 8) & 0xff] ^
                            T3[(t3 >> 16) & 0xff] ^
                            T4[t0 >>> 24] ^ rk[offset++];

                    int y2 = T1[t2 & 0xff] ^
                            T2[(t3 >> 8) & 0xff] ^
                            T3[(t0 >> 16) & 0xff] ^
                            T4[t1 >>> 24] ^ rk[offset++];

                    int y3 = T1[t3 & 0xff] ^
                            T2[(t0 >> 8) & 0xff] ^
                            T3[(t1 >> 16) & 0xff] ^
                            T4[t2 >>> 24] ^ rk[offset++];

                    t0 = T1[y0 & 0xff] ^
                            T2[(y1 >> 8) & 0xff] ^
                            T3[(y2 >> 16) & 0xff] ^
                            T4[y3 >>> 24] ^ rk[offset++];

                    t1 = T1[y1 & 0xff] ^
                            T2[(y2 >> 8) & 0xff] ^
                            T3[(y3 >> 16) & 0xff] ^
                            T4[y0 >>> 24] ^ rk[offset++];

                    t2 = T1[y2 & 0xff] ^
                            T2[(y3 >> 8) & 0xff] ^
                            T3[(y0 >> 16) & 0xff] ^
                            T4[y1 >>> 24] ^ rk[offset++];

                    t3 = T1[y3 & 0xff] ^
                            T2[(y0 >> 8) & 0xff] ^
                            T3[(y1 >> 16) & 0xff] ^
                            T4[y2 >>> 24] ^ rk[offset++];
                }

                int y0 = T1[t0 & 0xff] ^
                        T2[(t1 >> 8) & 0xff] ^
                        T3[(t2 >> 16) & 0xff] ^
                        T4[t3 >>> 24] ^ rk[offset++];

                int y1 = T1[t1 & 0xff] ^
                        T2[(t2 >> 8) & 0xff] ^
                        T3[(t3 >> 16) & 0xff] ^
                        T4[t0 >>> 24] ^ rk[offset++];

                int y2 = T1[t2 & 0xff] ^
                        T2[(t3 >> 8) & 0xff] ^
                        T3[(t0 >> 16) & 0xff] ^
                        T4[t1 >>> 24] ^ rk[offset++];

                int y3 = T1[t3 & 0xff] ^
                        T2[(t0 >> 8) & 0xff] ^
                        T3[(t1 >> 16) & 0xff] ^
                        T4[t2 >>> 24] ^ rk[offset++];

                // Final S-box round with rk[40..43].
                x0 = ((S[y0 & 0xff]&0x000000ff) |
                        ((S[(y1>>8) & 0xff]&0x000000ff)<<8) |
                        ((S[(y2>>16) & 0xff]&0x000000ff)<<16) |
                        (S[y3>>>24]<<24)) ^ rk[offset++];

                x1 = ((S[y1 & 0xff]&0x000000ff) |
                        ((S[(y2>>8) & 0xff]&0x000000ff)<<8) |
                        ((S[(y3>>16) & 0xff]&0x000000ff)<<16) |
                        (S[y0>>>24]<<24)) ^ rk[offset++];

                x2 = ((S[y2 & 0xff]&0x000000ff) |
                        ((S[(y3>>8) & 0xff]&0x000000ff)<<8) |
                        ((S[(y0>>16) & 0xff]&0x000000ff)<<16) |
                        (S[y1>>>24]<<24)) ^ rk[offset++];

                x3 = ((S[y3 & 0xff]&0x000000ff) |
                        ((S[(y0>>8) & 0xff]&0x000000ff)<<8) |
                        ((S[(y1>>16) & 0xff]&0x000000ff)<<16) |
                        (S[y2>>>24]<<24)) ^ rk[offset];
            }

            try {
                // High half of the word for even positions, low half for odd positions.
                switch (i % 8) {
                    case 0: decryptedData[i] = (char) (x0 >> 16 ^ decryptedData[i]); break;
                    case 1: decryptedData[i] = (char) (x0 ^ decryptedData[i]); break;
                    case 2: decryptedData[i] = (char) (x1 >> 16 ^ decryptedData[i]); break;
                    case 3: decryptedData[i] = (char) (x1 ^ decryptedData[i]); break;
                    case 4: decryptedData[i] = (char) (x2 >> 16 ^ decryptedData[i]); break;
                    case 5: decryptedData[i] = (char) (x2 ^ decryptedData[i]); break;
                    case 6: decryptedData[i] = (char) (x3 >> 16 ^ decryptedData[i]); break;
                    case 7: decryptedData[i] = (char) (x3 ^ decryptedData[i]); break;
                }
            } catch (Exception ex2){}
        }

        return new String(decryptedData);

    }
}
