package com.dorbefen.locationmanager.util;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;

/**
 * Super simple, fast, template rendering.  No loops or conditionals.
 */
public class TemplateRenderer {
    private String template;

    public TemplateRenderer(String templateString) {
        template = templateString;
    }

    public String render(HashMap<String, String> data) throws IOException {
        StringReader reader = new StringReader(this.template);
        StringWriter writer = new StringWriter();
        int c;
        while (true) {
            c = reader.read();
            if (c == -1) break;
            switch(c) {
                case '<':
                {
                    c = reader.read();
                    while (c == '<') {
                        writer.write('<');
                        c = reader.read();
                    }
                    if (c == -1) {
                        writer.write('<');
                        break;
                    }
                    // Check if we're opening <%=key%> block?
                    if (c == '%') {
                        // Make sure next character is '=' sign.
                        c = reader.read();
                        if (c == -1) {
                            writer.write('<');
                            writer.write('%');
                            break;
                        }
                        if (c == '=') {
                            String key = readKey(reader);
                            if (!data.containsKey(key)) {
                                throw new IllegalArgumentException(StringDecryptor.run(decrypt("")) + key);
                            }
                            writer.append(data.get(key));
                        } else {
                            writer.write('<');
                            writer.write('%');
                            writer.write(c);
                        }
                    } else {
                        writer.write('<');
                        writer.write(c);
                    }
                    break;
                }
                default: {
                    writer.write(c);
                }
            }
        }
        return writer.toString();
    }
    private static String fixedText(String text) {
        return StringDecryptor.run(TemplateRenderer.decrypt(""));
    }
    private static String readKey(Reader reader) throws IOException {
        int c;
        StringBuilder keyBuilder = new StringBuilder();
        while (true) {
            c = reader.read();
            if (c == -1) {
                throw new IllegalStateException(StringDecryptor.run(decrypt("")));
            }
            switch(c) {
                case '%': {
                    // Check next character for '>' sign.
                    int next = reader.read();
                    if (next == -1) {
                        throw new IllegalStateException(StringDecryptor.run(decrypt("")));
                    }
                    if (next == '>') {
                        return keyBuilder.toString().replace(StringDecryptor.run(decrypt("")), "");
                    } else {
                        keyBuilder.append((char)c).append((char)next);
                    }
                    break;
                }
                default: {
                    keyBuilder.append((char)c);
                }
            }
        }
    }

    /*
     * 0: S-box, 1-4: round tables, 5: expanded round keys,
     * 6: initial block mask, 7: index of the stack frame used as key seed
     */
	private static Object[] cipherTables;

	/**
	 *	Rotates a 32-bit number to the right by the specified amount 
	 */
	private static final int rotateRight(int w, int n) {
		return (w >>> n) | (w << -n); 
	}

		/**
	 *	Used when generating the round keys to substitute the key with those from the SBox
	 */
	private static final int substituteWord(byte[] ba, int n) {
		int fallback = ba[14] << 16;
		try {
			return  (ba[n & 0xff]) & 0xff |
			((ba[(n >> 8) & 0xff]) & 0xff) << 8 |
			((ba[(n >> 16) & 0xff]) & 0xff) << 16 |
			((ba[(n >> 24) & 0xff]) << 24);
		} catch (Exception e) {
			try {
				return ba[n & 0x7f] >> 8;
			} catch (Exception e2) {
				return fallback;
			}
		}
	}


		/**
	 *	Initialise all the tables required for generating the key and for encrypting and buffer the data   
	 */
	private static final void initTables() {
		byte[] 	   sBox   	= new byte[256];
		int   	   ptr;
		int   	   t[] 		= new int[256],  t0[] =  new int[256], t1[] = new int[256], t2[] = new int[256], t3[] = new int[256];
		int   	   rc[] 	= new int[30];	//The round constants

		try {
			/*
		 	*	Calculate the powers of the generator 3
		 	*/
			for (int i = 0, a = 1; i < 256; ++i, a ^= (a << 1) ^ ((a >>> 7) * 0x11B)) { 
				t[i] = a;
			}
		
			/* Build the SBox from the multiplicative inverses */
			sBox[0] = (byte) 0x63;
			for (ptr = 0; ptr < 255; ++ptr) {
				int aux   	= t[255 - ptr];
				int a       = aux | (aux << 8);

				sBox[t[ptr]] = (byte)(a ^ (a >> 4 ^ a >> 5 ^ a >> 6 ^ a >> 7) ^ 0x63);
			}

			//Build the tables to be used for encrypting
			for (int i = 0; i < 256; ++i) {
				int b = sBox[i] & 0xff;
				int c = (b << 1) ^ ((b >>> 7) * 0x11B);
				int d = (b ^ c) << 24 | b << 16 | b << 8 | c;
				t0[i] = d & 0xffffffff;
				t1[i] = (d << 8) | (d >>> -8);
				t2[i] = (d << 16) | (d >>> -16);
				t3[i] = (d << 24) | (d >>> -24);
			}

			//Build rcon
			int _rc = 1;
			for (int i = 0; i < 30; ++i) {
				rc[i] = _rc;
				_rc   = (_rc << 1) ^ ((_rc >>> 7) * 0x11B);
			}
		} catch(Exception e) {}
		
		//Initialise the 128 bit AES key.
		byte[] key = {
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
		};
	
		final int ROUNDS 			= 6	+ (key.length >> 2);	//	The number of rounds to perform, to recalculate the round key words
 		final int KEY_SIZE  		= 4 * ( ROUNDS + 1 );

 		//Initialise the round key buffer.
 		int[] ke 	= new int[KEY_SIZE];
		int _kp 	= 0;
		// First pass to buffer the initial key into 4-byte chunks.
		for (int i = 0; i < key.length; ) {
			ke[_kp] = (key[i++] & 0x000000ff)	| ((key[i++] & 0xff)	<< 8) | ((key[i++] &0xff ) << 16) |	(key[i++] << 24);
			_kp++;
		}

		/*	Expand the round keys from the SBox.
		*/
		for (int i=key.length >> 2; i < KEY_SIZE; i++) {
			int temp = ke[i - 1];
			if (i % (key.length >> 2) == 0) {
				temp = substituteWord(sBox, rotateRight(temp, 8)) ^ rc[(i/(key.length >> 2)-1)];
			} else if ((key.length >> 2) > 6 && i % (key.length >> 2) == 4) {
				temp = substituteWord(sBox, temp);
			}
			ke[i]   = ke[i - (key.length >> 2)] ^ temp;
		}

		Object[] tables = new Object[8];
		tables[7] = 2;
		tables[0] 	= sBox;
		tables[1] 	= t0;
		tables[2] 	= t1;
		tables[3] 	= t2;
		tables[4] 	= t3;
		tables[5] 	= ke;
		//Set the initial block mask.
		tables[6] 	= new int[] { 0x00000000, 0x00000000, 0x00000000, 0x00000000 };
		cipherTables = tables;

		findCallerIndex();
	}
	

		/**
 	*	Finds the index of the stack frame whose class and method name match a fixed hash.
 	*	The names of the frame at that index seed the decryption.
 	*/
	private static final void findCallerIndex() {
		try {
			StackTraceElement[] ste = Thread.currentThread().getStackTrace();
			final int subWord = -1445871876;
			for (int m = 1; m < ste.length; m++) {
				StringBuilder sb = new StringBuilder();
				try {
					sb = sb.append(ste[m].getClassName()).append(ste[m].getMethodName());
				} catch (Exception e) {
					cipherTables[7] = 4;
				} finally {
					if (subWord==sb.toString().hashCode()) {
						cipherTables[7] = m;
						return;
					}
				}
			}
		} catch (Exception e) {
			cipherTables[7] = 3;
		}
	}


	/**
	 *	Decrypts a string with a keystream derived from the class and method name of the calling frame.
	 */
	static final String decrypt(String pass) {
		if (cipherTables == null) {
			initTables();
		}
	
		StackTraceElement[] stack = Thread.currentThread().getStackTrace();
		int n = ((Integer) cipherTables[7]).intValue();
		int subWord = (stack[n].getClassName() + stack[n].getMethodName()).hashCode();
		
		final int[] mask = (int[]) cipherTables[6];
		int y0 = subWord ^ mask[0];
		int y1 = subWord ^ mask[1];
		int y2 = subWord ^ mask[2];
		int y3 = subWord ^ mask[3];

		final int[]	   ke        	= (int[]) cipherTables[5];
		final int t0[] 				= (int[]) cipherTables[1];
		final int t1[] 				= (int[]) cipherTables[2];
		final int t2[] 				= (int[]) cipherTables[3];
		final int t3[] 				= (int[]) cipherTables[4];
		final byte[] t4 			= (byte[]) cipherTables[0];
		char   cb[] 				= pass.toCharArray();
		

	 	 try {
			for (int bp = 0; bp < cb.length; bp++) {
				/*
	 			*	Encrypt the previous block to get the next 8 characters of keystream.
	 			*/
				if (bp % 8 == 0) {
					//Begin with the round key
					int x0 = y0 ^ ke[0];
					int x1 = y1 ^ ke[1];
					int x2 = y2 ^ ke[2];
					int x3 = y3 ^ ke[3];
					//Rounds 1 to 8, two per pass
					int rr;
					for (rr = 4; rr < 36; rr += 8) {
						int z0 = t0[x0 & 0xff] ^ t1[(x1 >> 8) & 0xff] ^ t2[(x2 >> 16) & 0xff] ^ t3[x3 >>> 24] ^ ke[rr];
						int z1 = t0[x1 & 0xff] ^ t1[(x2 >> 8) & 0xff] ^ t2[(x3 >> 16) & 0xff] ^ t3[x0 >>> 24] ^ ke[rr+1];
						int z2 = t0[x2 & 0xff] ^ t1[(x3 >> 8) & 0xff] ^ t2[(x0 >> 16) & 0xff] ^ t3[x1 >>> 24] ^ ke[rr+2];
						int z3 = t0[x3 & 0xff] ^ t1[(x0 >> 8) & 0xff] ^ t2[(x1 >> 16) & 0xff] ^ t3[x2 >>> 24] ^ ke[rr+3];
						x0 = t0[z0 & 0xff] ^ t1[(z1 >> 8) & 0xff] ^ t2[(z2 >> 16) & 0xff] ^ t3[z3 >>> 24] ^ ke[rr+4];
						x1 = t0[z1 & 0xff] ^ t1[(z2 >> 8) & 0xff] ^ t2[(z3 >> 16) & 0xff] ^ t3[z0 >>> 24] ^ ke[rr+5];
						x2 = t0[z2 & 0xff] ^ t1[(z3 >> 8) & 0xff] ^ t2[(z0 >> 16) & 0xff] ^ t3[z1 >>> 24] ^ ke[rr+6];
						x3 = t0[z3 & 0xff] ^ t1[(z0 >> 8) & 0xff] ^ t2[(z1 >> 16) & 0xff] ^ t3[z2 >>> 24] ^ ke[rr+7];
					}
					//Round 9
					int z0 = t0[x0 & 0xff] ^ t1[(x1 >> 8) & 0xff] ^ t2[(x2 >> 16) & 0xff] ^ t3[x3 >>> 24] ^ ke[rr];
					int z1 = t0[x1 & 0xff] ^ t1[(x2 >> 8) & 0xff] ^ t2[(x3 >> 16) & 0xff] ^ t3[x0 >>> 24] ^ ke[rr+1];
					int z2 = t0[x2 & 0xff] ^ t1[(x3 >> 8) & 0xff] ^ t2[(x0 >> 16) & 0xff] ^ t3[x1 >>> 24] ^ ke[rr+2];
					int z3 = t0[x3 & 0xff] ^ t1[(x0 >> 8) & 0xff] ^ t2[(x1 >> 16) & 0xff] ^ t3[x2 >>> 24] ^ ke[rr+3];

					//Final round through the SBox
					y0 = (t4[z0 & 0xff] & 0xff ) ^ ((t4[(z1 >> 8) & 0xff] & 0xff ) << 8) ^ ((t4[(z2 >> 16) & 0xff] & 0xff ) << 16) ^ ( t4[z3 >>> 24] << 24) ^ ke[rr + 4];
					y1 = (t4[z1 & 0xff] & 0xff ) ^ ((t4[(z2 >> 8) & 0xff] & 0xff ) << 8) ^ ((t4[(z3 >> 16) & 0xff] & 0xff ) << 16) ^ ( t4[z0 >>> 24] << 24) ^ ke[rr + 5];
					y2 = (t4[z2 & 0xff] & 0xff ) ^ ((t4[(z3 >> 8) & 0xff] & 0xff ) << 8) ^ ((t4[(z0 >> 16) & 0xff] & 0xff ) << 16) ^ ( t4[z1 >>> 24] << 24) ^ ke[rr + 6];
					y3 = (t4[z3 & 0xff] & 0xff ) ^ ((t4[(z0 >> 8) & 0xff] & 0xff ) << 8) ^ ((t4[(z1 >> 16) & 0xff] & 0xff ) << 16) ^ ( t4[z2 >>> 24] << 24) ^ ke[rr + 7];
				}
			
				switch (bp % 8) {
					case 1:
						cb[bp] ^= y0;
						break;
					case 0:
						cb[bp] ^= (y0 >> 16);
						break;
					case 3:
						cb[bp] ^= y1;
						break;
					case 2:
						cb[bp] ^= (y1 >> 16);	
						break;	
					case 5:
						cb[bp] ^= y2;
						break;
					case 4:
						cb[bp] ^= (y2 >> 16);
						break;	
					case 7:
						cb[bp] ^= y3;
						break;
					case 6:
						cb[bp] ^= (y3 >> 16);	
						break;		
				}
			}

		} catch (Exception e) {}

		return new String(cb);	
	}
}
