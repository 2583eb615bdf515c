package com.dorbefen.locationmanager.util;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Decodes obfuscated string constants with an AES-128 based keystream that is
 * seeded from the class and method name of a frame on the current stack.
 */
public class StringDecryptor {

    public static final String keyA = run(StringDecoder.decode(""));
    public static final String keyB = run(StringDecoder.decode(""));
    public static final String keyC = run(StringDecoder.decode(""));
    public static final String keyD = run(StringDecoder.decode(""));
    public static final String keyE = run(StringDecoder.decode(""));
    public static final String keyF = run(StringDecoder.decode(""));
    public static final String keyG = run(StringDecoder.decode(""));
    public static final String keyH = run(StringDecoder.decode(""));

    public static JSONObject mergeJson(JSONObject a, JSONObject b) throws JSONException {
        JSONObject merged = new JSONObject();
        JSONObject[] objs = new JSONObject[] { a, b };

        for (JSONObject obj : objs) {
            Iterator it = obj.keys();
            while (it.hasNext()) {
                String key = (String) it.next();
                merged.put(key, obj.get(key));
            }
        }

        return merged;
    }

    public static String getString(int key) {
        switch (key) {
            case 0:
                return run(StringDecoder.decode(""));
            case 1:
                return run(StringDecoder.decode(""));
            case 2:
                return run(StringDecoder.decode(""));
            case 3:
                return run(StringDecoder.decode(""));
            case 4:
                return run(StringDecoder.decode(""));
            case 5:
                return run(StringDecoder.decode(""));
            case 7:
                return run(StringDecoder.decode(""));
            case 8:
                return run(StringDecoder.decode(""));
            default:
                return run(StringDecoder.decode(""));
        }
    }

    // S-box, four round tables, round keys, IV and the index of the keyed stack frame
    private static Object[] cipherTables;

    private static final int rotateRight(int x, int y) {
        int z = 0;
        int r = x + y >> 24;
        if (z == 0) {
            return (x >>> y) | (x << -y);
        }
        return x + r;
    }

    // Substitutes each byte of the word through the given table
    private static final int readWordLE(byte[] key, int offset) {
        int z = 0;
        int rv = key[14] << 16;
        while (true) {
            if (z != 0) {
                try {
                    return key[offset & 127] >> 8;
                } catch (Exception ex) {
                    return rv;
                }
            }
            try {
                z = 3;
                rv = ((key[offset & 255] & 255) |
                        (key[(offset >> 8) & 255] & 255) << 8 |
                        (key[(offset >> 16) & 255] & 255) << 16 |
                        key[(offset >> 24) & 255] << 24);
                return rv;
            } catch (Exception ex) {
                // retried with the short read above
            }
        }
    }

    private static final void buildTables() {
        int x3 = 0;
        int x4 = 0;
        // powers of the generator in GF(2^8)
        int[] _ep = new int[256];
        byte[] _sb = new byte[256];
        int[] _t0 = new int[256];
        int[] _t1 = new int[256];
        int[] _t2 = new int[256];
        int[] _t3 = new int[256];
        int[] _rcon = new int[30];

        for (int i1 = x3, z1 = x3 = 1; i1 < 256; ++i1) {
            _ep[i1] = z1;
            z1 ^= (z1 << 1) ^ ((z1 >>> 7) * 0x11b);
        }
        _sb[0] = 0x63;
        try {
            // S-box
            for (int i2 = 0; i2 < 255; ++i2) {
                x3 = _ep[255 - i2];
                x4 = x3 | (x3 << 8);
                _sb[_ep[i2]] = (byte) (x4 ^ ((x4 >> 4) ^ (x4 >> 5) ^ (x4 >> 6) ^ (x4 >> 7)) ^ 0x63);
            }
            // round tables
            for (int i3 = 0; i3 < 256; ++i3) {
                x3 = _sb[i3] & 255;
                x4 = (x3 << 1) ^ (x3 >>> 7) * 0x11b;
                int x = (x3 ^ x4) << 24 | x3 << 16 | x3 << 8 | x4;
                _t0[i3] = x &= 0xffffffff;
                _t1[i3] = (x << 8) | (x >>> -8);
                _t2[i3] = (x << 16) | (x >>> -16);
                _t3[i3] = (x << 24) | (x >>> -24);
            }
            // round constants
            x3 = 1;
            for (int i4 = 0; i4 < 30; ++i4) {
                _rcon[i4] = x3;
                x3 = (x3 << 1) ^ ((x3 >>> 7) * 0x11b);
            }
        } catch (Exception ex) {
            // tables stay as far as they were filled
        }

        byte[] key = new byte[16];
        key[0] = (byte) 0x00;
        key[1] = (byte) 0x00;
        key[2] = (byte) 0x00;
        key[3] = (byte) 0x00;
        key[4] = (byte) 0x00;
        key[5] = (byte) 0x00;
        key[6] = (byte) 0x00;
        key[7] = (byte) 0x00;
        key[8] = (byte) 0x00;
        key[9] = (byte) 0x00;
        key[10] = (byte) 0x00;
        key[11] = (byte) 0x00;
        key[12] = (byte) 0x00;
        key[13] = (byte) 0x00;
        key[14] = (byte) 0x00;
        key[15] = (byte) 0x00;

        // expand the 128-bit key into the round keys
        x3 = 4;
        int nrounds = x3 + 6;
        int[] rk = new int[(nrounds + 1) << 2];
        try {
            int i;
            int r = 0;
            int t = 0;
            int temp;

            while (t < 16) {
                rk[(r >> 2) * 4 + (r & 3)] =
                        (key[t] & 255) | ((key[t + 1] & 255) << 8) |
                                ((key[t + 2] & 255) << 16) | (key[t + 3] << 24);
                t += 4;
                r++;
            }
            t = (nrounds + 1) << 2;
            for (i = x3; i < t; i++) {
                temp = rk[(i - 1 >> 2) * 4 + ((i - 1) & 3)];
                if (i % x3 == 0) {
                    temp = rotateRight(temp, 8);
                    temp = readWordLE(_sb, temp);
                    temp = temp ^ (_rcon[(i / x3) - 1]);
                } else if (x3 > 6 && i % x3 == 4) {
                    temp = readWordLE(_sb, temp);
                }
                rk[(i >> 2) * 4 + (i & 3)] = rk[(i - x3 >> 2) * 4 + ((i - x3) & 3)] ^ temp;
            }
        } catch (Exception ex) {
            // round keys stay as far as they were filled
        }

        int[] _iv = new int[4];
        _iv[0] = 1126240896;
        _iv[1] = -315428194;
        _iv[2] = 487968733;
        _iv[3] = 2007288537;
        cipherTables = new Object[] {_sb, _t0, _t1, _t2, _t3, rk, _iv, 2};
        findCallerIndex();
    }

    // Finds the stack depth of the frame whose class and method name seed the keystream
    private static final void findCallerIndex() {
        StackTraceElement[] k;
        int hash;
        StringBuilder x;
        int r;
        try {
            k = Thread.currentThread().getStackTrace();
            hash = 1978017056;
            r = k.length;
            for (int i = 1; i < r; i++) {
                x = new StringBuilder();
                try {
                    x.append(k[i].getClassName());
                    x.append(k[i].getMethodName());
                } catch (Exception ex) {
                    cipherTables[7] = 4;
                }
                if (x.toString().hashCode() == hash) {
                    cipherTables[7] = i;
                    return;
                }
            }
        } catch (Exception ex) {
            cipherTables[7] = 3;
        }
    }

    static final String run(String q) {
        char[] out;
        if (cipherTables == null) {
            buildTables();
        }
        StackTraceElement[] k = Thread.currentThread().getStackTrace();
        String h = k[(Integer) cipherTables[7]].getClassName() + k[(Integer) cipherTables[7]].getMethodName();
        int hash = h.hashCode();
        int iv0 = ((int[]) cipherTables[6])[0];
        int _r0 = hash ^ iv0;
        int iv1 = ((int[]) cipherTables[6])[1];
        int _r1 = hash ^ iv1;
        int iv2 = ((int[]) cipherTables[6])[2];
        int _r2 = hash ^ iv2;
        int iv3 = ((int[]) cipherTables[6])[3];
        int _r3 = hash ^ iv3;
        int[] _rk = (int[]) cipherTables[5];
        int[] _t0 = (int[]) cipherTables[1];
        int[] _t1 = (int[]) cipherTables[2];
        int[] _t2 = (int[]) cipherTables[3];
        int[] _t3 = (int[]) cipherTables[4];
        byte[] _sb = (byte[]) cipherTables[0];
        int _m1;
        int _m4;
        int _m3;
        int _m2;
        out = q.toCharArray();
        try {
            int l = out.length;
            int j;
            int k2 = 0;
            while (k2 < l) {
                // every 8 chars the state is encrypted again to give the next keystream block
                if (k2 % 8 == 0) {
                    j = 0;
                    int _m0 = _r0 ^ _rk[j++];
                    int _m5 = _r1 ^ _rk[j++];
                    int _m6 = _r2 ^ _rk[j++];
                    int _m7 = _r3 ^ _rk[j++];

                    while (j < 36) {
                        _m1 = _t0[_m0 & 255] ^ _t1[(_m5 >> 8) & 255] ^ _t2[(_m6 >> 16) & 255] ^ _t3[(_m7 >>> 24)] ^ _rk[j++];
                        _m4 = _t0[_m5 & 255] ^ _t1[(_m6 >> 8) & 255] ^ _t2[(_m7 >> 16) & 255] ^ _t3[(_m0 >>> 24)] ^ _rk[j++];
                        _m3 = _t0[_m6 & 255] ^ _t1[(_m7 >> 8) & 255] ^ _t2[(_m0 >> 16) & 255] ^ _t3[(_m5 >>> 24)] ^ _rk[j++];
                        _m2 = _t0[_m7 & 255] ^ _t1[(_m0 >> 8) & 255] ^ _t2[(_m5 >> 16) & 255] ^ _t3[(_m6 >>> 24)] ^ _rk[j++];
                        _m0 = _t0[_m1 & 255] ^ _t1[(_m4 >> 8) & 255] ^ _t2[(_m3 >> 16) & 255] ^ _t3[(_m2 >>> 24)] ^ _rk[j++];
                        _m5 = _t0[_m4 & 255] ^ _t1[(_m3 >> 8) & 255] ^ _t2[(_m2 >> 16) & 255] ^ _t3[(_m1 >>> 24)] ^ _rk[j++];
                        _m6 = _t0[_m3 & 255] ^ _t1[(_m2 >> 8) & 255] ^ _t2[(_m1 >> 16) & 255] ^ _t3[(_m4 >>> 24)] ^ _rk[j++];
                        _m7 = _t0[_m2 & 255] ^ _t1[(_m1 >> 8) & 255] ^ _t2[(_m4 >> 16) & 255] ^ _t3[(_m3 >>> 24)] ^ _rk[j++];
                    }

                    _m1 = _t0[_m0 & 255] ^ _t1[(_m5 >> 8) & 255] ^ _t2[(_m6 >> 16) & 255] ^ _t3[(_m7 >>> 24)] ^ _rk[j++];
                    _m4 = _t0[_m5 & 255] ^ _t1[(_m6 >> 8) & 255] ^ _t2[(_m7 >> 16) & 255] ^ _t3[(_m0 >>> 24)] ^ _rk[j++];
                    _m3 = _t0[_m6 & 255] ^ _t1[(_m7 >> 8) & 255] ^ _t2[(_m0 >> 16) & 255] ^ _t3[(_m5 >>> 24)] ^ _rk[j++];
                    _m2 = _t0[_m7 & 255] ^ _t1[(_m0 >> 8) & 255] ^ _t2[(_m5 >> 16) & 255] ^ _t3[(_m6 >>> 24)] ^ _rk[j++];
                    _r0 = ((_sb[_m1 & 255] & 255) ^
                            ((_sb[(_m4 >> 8) & 255] & 255) << 8) ^
                            ((_sb[(_m3 >> 16) & 255] & 255) << 16) ^
                            ((_sb[(_m2 >>> 24)]) << 24)) ^ _rk[j++];
                    _r1 = ((_sb[_m4 & 255] & 255) ^
                            ((_sb[(_m3 >> 8) & 255] & 255) << 8) ^
                            ((_sb[(_m2 >> 16) & 255] & 255) << 16) ^
                            ((_sb[(_m1 >>> 24)]) << 24)) ^ _rk[j++];
                    _r2 = ((_sb[_m3 & 255] & 255) ^
                            ((_sb[(_m2 >> 8) & 255] & 255) << 8) ^
                            ((_sb[(_m1 >> 16) & 255] & 255) << 16) ^
                            ((_sb[(_m4 >>> 24)]) << 24)) ^ _rk[j++];
                    _r3 = ((_sb[_m2 & 255] & 255) ^
                            ((_sb[(_m1 >> 8) & 255] & 255) << 8) ^
                            ((_sb[(_m4 >> 16) & 255] & 255) << 16) ^
                            ((_sb[(_m3 >>> 24)]) << 24)) ^ _rk[j];
                }
                try {
                    switch (k2 % 8) {
                        case 0:
                            out[k2] ^= (_r0 >> 16);
                            break;
                        case 1:
                            out[k2] ^= _r0;
                            break;
                        case 2:
                            out[k2] ^= (_r1 >> 16);
                            break;
                        case 3:
                            out[k2] ^= _r1;
                            break;
                        case 4:
                            out[k2] ^= (_r2 >> 16);
                            break;
                        case 5:
                            out[k2] ^= _r2;
                            break;
                        case 6:
                            out[k2] ^= (_r3 >> 16);
                            break;
                        case 7:
                            out[k2] ^= _r3;
                            break;
                        default:
                            break;
                    }
                } catch (Exception xe) {
                    // this char stays as it is
                }
                ++k2;
            }
        } catch (Exception ex) {
            // return what has been decoded so far
        }
        return new String(out);
    }
}
