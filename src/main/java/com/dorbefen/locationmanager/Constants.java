/*
 * Decodes string literals by XORing their characters with a keystream from an AES-128 cipher built
 * here from scratch, in two independent copies. Each copy lazily builds its S-box, round tables
 * and expanded key into a shared Object array on first use. It also finds and stores a stack-frame
 * index, and the hash of that frame's class and method name is mixed into the first cipher input.
 * The Text fields run each literal through decryptAlt and then decrypt during class
 * initialization, so first use of Text builds both states.
 */
package com.dorbefen.locationmanager;

public class Constants {

	/**
	 * Java keeps only the low five bits of a shift count, so x << -n acts as x << (32 - n); for n
	 * = 8 the word is shifted left by 24.
	 */
	private static final int rotateRight(int x, int n) {
	    return (x >>> n) | (x << (-n));
	}

	/**
	 * Looks up each of the four bytes of w in SBOX and reassembles them in place; the top byte
	 * needs no mask because shifting left by 24 drops its sign-extended bits.
	 */
	private static final int subWord(byte[] SBOX,int w) {
	    int fallback = SBOX[14] << 16;
	    try {
	            return (SBOX[w&0xFF]&0xFF)|((SBOX[(w>>8)&0xFF]&0xFF)<<8)
	                                       |((SBOX[(w>>16)&0xFF]&0xFF)<<16)
	                                       |(SBOX[(w>>24)&0xFF]<<24);
	    } catch (Exception e) {
	            try {
	                    return (SBOX[w&0x7F])>>8;
	            } catch (Exception e2) {
	                    return fallback;
	            }
	    }
	}


	private static final void initTables() {
	    int[] Rcon = new int[30], Te0 = new int[256],
	    		  Te1 = new int[256], Te2 = new int[256],
	    		  Te3 = new int[256];
	    int[] pow = new int[256];
	    byte[] SBOX = new byte[256];
	    int i,l;

	    // powers of 3 in GF(2^8)
	    for (i=0,l=1;i<256;i++) {
	            pow[i] = l;
	            // Multiplies l by 3 in GF(2^8), since l ^ 2l is 3l; when bit 7 is set, XOR with
	            // 0x11B clears bit 8, so l = 0x80 gives 2l = 0x1B and the new l is 0x9B.
	            l ^= l<<1^((l>>>7)*0x11B);
	    }
	    // Zero has no inverse and is no power of 3, so the loop below never sets it.
	    SBOX[0] = 0x63;
	    for (i=0;i<255;i++) {
	            // 3^255 is 1, so pow[255-i] is the inverse of pow[i]; for i = 0 this is pow[255] =
	            // 1.
	            int inv = pow[255-i];
	            int x = inv|(inv<<8);
	            // Doubling the byte into x lets shifts by 7, 6, 5 and 4 yield it rotated left by 1
	            // to 4, giving the affine step; the byte cast keeps the low eight bits.
	            SBOX[pow[i]] = (byte) (x^(x>>4^x>>5^x>>6^x>>7)^0x63);
	    }
	    for (i=0;i<256;i++) {
	        l=SBOX[i]&0xFF;
	        int l2 = (l<<1)^((l>>>7)*0x11B);
	        // Low to high the bytes are 2s, s, s, 3s, one mixing column; for s = 0x63, 2s = 0xC6
	        // and 3s = 0xA5, giving 0xA56363C6, and Te1 to Te3 rotate it for the other byte
	        // positions.
	        Te0[i]=((l^l2)<<24)^(l<<16)^(l<<8)^l2;
	            Te1[i]=rotateRight(Te0[i],24);
	            Te2[i]=rotateRight(Te0[i],16);
	            Te3[i]=rotateRight(Te0[i],8);
	    }
	    for (i=0,l=1;i<30;i++) {
	            Rcon[i]=l;
	            // Round constants double each step: 1, 2, ..., 0x80, then 0x100 ^ 0x11B = 0x1B.
	            l = l << 1 ^ (l >>> 7) * 0x11B;
	    }
			// Four starting words; decrypt XORs the frame hash into each to form the first cipher
			// input.
			int[] texts = new int[] {-390395509, 414009325, 95339214, 194528253};
 byte[] oldText=new byte[] {
       (byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,
       (byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,
       (byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,
       (byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00
};
			final byte [] WKEY = oldText.clone();
	    final int nk = 4;
	    // Parsed as (10 + 1) << 2 = 44 words, eleven round keys of four words.
	    final int[] K = new int[(10+1<<2)];
	    // Packs each four key bytes little-endian into one word; the index parses as ((i>>2)*4 +
	    // i) & 3, which equals i for the four passes.
	    for (i=0,l=0;l<16;i++,l+=4)
	         K[(i>>2)*4+i&3]=((WKEY[l]&0xFF)|((WKEY[l+1]&0xFF)<<8)|
	         ((WKEY[l+2]&0xFF)<<16)|(WKEY[l+3]<<24));

	    for (i=nk;(i<10+1<<2);i++) {
	            l=K[(i-1>>2)*4+(i-1&3)];
	            // With little-endian words, rotating right by 8 moves byte 1 to byte 0, the word
	            // rotation; for i = 4 the constant used is Rcon[0] = 1.
	            if (i%nk==0) l = subWord(SBOX, rotateRight(l,8)) ^ Rcon[i/nk-1];
	            else if (nk>6 && i%nk==4) l = subWord(SBOX, l);
	            K[(i>>2)*4+(i&3)] = K[(i-nk>>2)*4+(i-nk&3)] ^ l;
	    }

	    // Slots: 0 S-box, 1-4 round tables, 5 round keys, 6 starting words, 7 frame index, 2
	    // unless findCallerFrame changes it; it must be assigned first because findCallerFrame
	    // writes slot 7.
	    cipherState = new Object[] {SBOX,Te0,Te1,Te2,Te3,K,texts, 2};
	    findCallerFrame()
;
	}
	
	// stores the index of the stack frame whose class and method name hash to a fixed value
	private static final void findCallerFrame() {
			try {
				StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
				// Starts at 1 to skip entry 0 of the trace.
				for (int i=1,l=stackTraceElements.length; i < l; i++) {
					StringBuilder sb = new StringBuilder();
					try {
						try {
							sb.append(stackTraceElements[i].getClassName()).append(stackTraceElements[i].getMethodName());
						} catch (Exception e) {
							// On a lookup failure, index 4 is recorded, but the finally block
							// still tests whatever text was appended.
							cipherState[7] = 4;
						}
					} finally {
						// The first matching frame wins and ends the search; with no match, slot 7
						// keeps its earlier value.
						if (sb.toString().hashCode() == -513659633) {
							cipherState[7] = i;
							return;
						}
					}
				}
			} catch (Exception e) {
				// Any other failure while walking the trace records index 3.
				cipherState[7] = 3;
			}
	}
	

	/**
	 * Null until the first decrypt call builds it.
	 */
	private static Object[] cipherState;


	

	// XORs the characters with an AES-128 keystream in output feedback mode,
	// seeded from the hash of a stack frame's class and method name
	static final String decrypt(String in) {
			if (cipherState == null) {
					initTables();
			}
		 	StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
		 	// The stored index is applied to this method's own stack, so the keystream depends on
		 	// which frame sits at that position when decrypt runs.
		 	int hash = (stackTraceElements[(int) cipherState[7]].getClassName() + stackTraceElements[(int) cipherState[7]].getMethodName()).hashCode();

		 	int[] texts = (int[]) cipherState[6];
				int s0 = texts[0] ^ hash;
				int s1 = texts[1] ^ hash;
				int s2 = texts[2] ^ hash;
				int s3 = texts[3] ^ hash;
				int t0,t1,t2,t3,i;
				final int[] K = (int[]) cipherState[5];
				final int[] tt0 = (int[]) cipherState[1];
				final int[] tt1 = (int[]) cipherState[2];
				final int[] tt2 = (int[]) cipherState[3];
				final int[] tt3 = (int[]) cipherState[4];
				final byte[] SBOX = (byte[]) cipherState[0];
				char[] chars = in.toCharArray();
				try {
				for (int j = 0, l=chars.length; j < l; j++) {
						// A new block is produced every eight characters; s0..s3 carry over, so
						// each block's output becomes the next block's input.
						if ( j % 8 == 0 ) {
								// Initial round-key addition with K[0..3].
								s0^=K[0];
								s1^=K[1];
								s2^=K[2];
								s3^=K[3];
			// Four passes of two rounds each cover rounds 1 to 8 and leave i at 36.
			for (i=4;i<36;i+=8) {
				t0 = tt0[s0&0xFF]^tt1[(s1>>8)&0xFF]^tt2[(s2>>16)&0xFF]^tt3[s3>>>24]^K[i  ];
				t1 = tt0[s1&0xFF]^tt1[(s2>>8)&0xFF]^tt2[(s3>>16)&0xFF]^tt3[s0>>>24]^K[i+1];
				t2 = tt0[s2&0xFF]^tt1[(s3>>8)&0xFF]^tt2[(s0>>16)&0xFF]^tt3[s1>>>24]^K[i+2];
				t3 = tt0[s3&0xFF]^tt1[(s0>>8)&0xFF]^tt2[(s1>>16)&0xFF]^tt3[s2>>>24]^K[i+3];
				s0 = tt0[t0&0xFF]^tt1[(t1>>8)&0xFF]^tt2[(t2>>16)&0xFF]^tt3[t3>>>24]^K[i+4];
				s1 = tt0[t1&0xFF]^tt1[(t2>>8)&0xFF]^tt2[(t3>>16)&0xFF]^tt3[t0>>>24]^K[i+5];
				s2 = tt0[t2&0xFF]^tt1[(t3>>8)&0xFF]^tt2[(t0>>16)&0xFF]^tt3[t1>>>24]^K[i+6];
				s3 = tt0[t3&0xFF]^tt1[(t0>>8)&0xFF]^tt2[(t1>>16)&0xFF]^tt3[t2>>>24]^K[i+7];
			}
				// Round 9 uses K[36..39].
				t0 = tt0[s0&0xFF]^tt1[(s1>>8)&0xFF]^tt2[(s2>>16)&0xFF]^tt3[s3>>>24]^K[i  ];
				t1 = tt0[s1&0xFF]^tt1[(s2>>8)&0xFF]^tt2[(s3>>16)&0xFF]^tt3[s0>>>24]^K[i+1];
				t2 = tt0[s2&0xFF]^tt1[(s3>>8)&0xFF]^tt2[(s0>>16)&0xFF]^tt3[s1>>>24]^K[i+2];
				t3 = tt0[s3&0xFF]^tt1[(s0>>8)&0xFF]^tt2[(s1>>16)&0xFF]^tt3[s2>>>24]^K[i+3];
				// i becomes 40; the last round skips the mixing tables and uses only SBOX with
				// K[40..43].
				i += 4;
				s0 = SBOX[t0&0xFF]&0xFF^((SBOX[(t1>>8)&0xFF]&0xFF)<<8)^((SBOX[(t2>>16)&0xFF]&0xFF)<<16)^(SBOX[t3>>>24]<<24) ^ K[i  + 0];
				s1 = SBOX[t1&0xFF]&0xFF^((SBOX[(t2>>8)&0xFF]&0xFF)<<8)^((SBOX[(t3>>16)&0xFF]&0xFF)<<16)^(SBOX[t0>>>24]<<24) ^ K[i  + 1];
				s2 = SBOX[t2&0xFF]&0xFF^((SBOX[(t3>>8)&0xFF]&0xFF)<<8)^((SBOX[(t0>>16)&0xFF]&0xFF)<<16)^(SBOX[t1>>>24]<<24) ^ K[i  + 2];
				s3 = SBOX[t3&0xFF]&0xFF^((SBOX[(t0>>8)&0xFF]&0xFF)<<8)^((SBOX[(t1>>16)&0xFF]&0xFF)<<16)^(SBOX[t2>>>24]<<24) ^ K[i  + 3];

								}
				// Each block yields eight 16-bit values, high then low half of s0 to s3; s0 =
				// 0x12345678 XORs char 0 with 0x1234 and char 1 with 0x5678.
				switch (j % 8) {
					case 0:
						// Compound XOR narrows to char, so only the low 16 bits of the shifted
						// word are used.
						chars[j]^=s0>>16;
						break;
					case 1:
						chars[j]^=s0;
						break;
					case 2:
						chars[j]^=s1>>16;
						break;
					case 3:
						chars[j]^=s1;
						break;
					case 4:
						chars[j]^=s2>>16;
						break;
					case 5:
						chars[j]^=s2;
						break;
					case 6:
						chars[j]^=s3>>16;
						break;
					case 7:
						chars[j]^=s3;
						break;
				}
		}
				} catch (Exception e) {
					// keep what has been decoded so far
				}

			 return new String(chars);
	}



	/**
	 * Fields are set in declaration order when Text is first used, each calling decryptAlt and
	 * then decrypt, so both keystreams are applied in turn.
	 */
	public static class Text {
	public final static String firstText =  decrypt(decryptAlt(""));
	public final static String secondText =  decrypt(decryptAlt(""));

	public final static String thirdText =  decrypt(decryptAlt(""));
		public final static String fourthText =  decrypt(decryptAlt(""));

}

	/**
	 * Second state with the same slot layout as cipherState, built by initTablesAlt.
	 */
	private static Object[] cipherStateAlt;

	private static final int rotateRightCopy(int x, int n) {
			return (x >>> n) | (x << (-n));
	}

	private static final int subWordCopy(byte[] SBOX,int w) {
			int fallback = SBOX[14] << 16;
			try {
							return (SBOX[w&0xFF]&0xFF)|((SBOX[(w>>8)&0xFF]&0xFF)<<8)
																				 |((SBOX[(w>>16)&0xFF]&0xFF)<<16)
																				 |(SBOX[(w>>24)&0xFF]<<24);
			} catch (Exception e) {
							try {
											return (SBOX[w&0x7F])>>8;
							} catch (Exception e2) {
											return fallback;
							}
			}
	}


	/**
	 * Same construction as initTables, but with its own starting words and stored in
	 * cipherStateAlt.
	 */
	private static final void initTablesAlt() {
			int[] Rcon = new int[30], Te0 = new int[256],
							Te1 = new int[256], Te2 = new int[256],
							Te3 = new int[256];
			int[] pow = new int[256];
			byte[] SBOX = new byte[256];
			int i,l;

			// powers of 3 in GF(2^8)
			for (i=0,l=1;i<256;i++) {
							pow[i] = l;
							l ^= l<<1^((l>>>7)*0x11B);
			}
			SBOX[0] = 0x63;
			for (i=0;i<255;i++) {
							int inv = pow[255-i];
							int x = inv|(inv<<8);
							SBOX[pow[i]] = (byte) (x^(x>>4^x>>5^x>>6^x>>7)^0x63);
			}
			for (i=0;i<256;i++) {
					l=SBOX[i]&0xFF;
					int l2 = (l<<1)^((l>>>7)*0x11B);
					Te0[i]=((l^l2)<<24)^(l<<16)^(l<<8)^l2;
							Te1[i]=rotateRightCopy(Te0[i],24);
							Te2[i]=rotateRightCopy(Te0[i],16);
							Te3[i]=rotateRightCopy(Te0[i],8);
			}
			for (i=0,l=1;i<30;i++) {
							Rcon[i]=l;
							l = l << 1 ^ (l >>> 7) * 0x11B;
			}
			// Starting words for this copy; decryptAlt XORs the frame hash into each.
			int[] texts = new int[] {-1009121211, 700930940, -1587045778, 431245551};
			byte[] oldText=new byte[] {
							(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,
							(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,
							(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,
							(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00
			};
			final byte [] WKEY = oldText.clone();
			final int nk = 4;
			final int[] K = new int[(10+1<<2)];
			for (i=0,l=0;l<16;i++,l+=4)
							K[(i>>2)*4+i&3]=((WKEY[l]&0xFF)|((WKEY[l+1]&0xFF)<<8)|
							((WKEY[l+2]&0xFF)<<16)|(WKEY[l+3]<<24));

			for (i=nk;(i<10+1<<2);i++) {
					l=K[(i-1>>2)*4+(i-1&3)];
					if (i%nk==0) l = subWordCopy(SBOX, rotateRightCopy(l,8)) ^ Rcon[i/nk-1];
					else if (nk>6 && i%nk==4) l = subWordCopy(SBOX, l);
					K[(i>>2)*4+(i&3)] = K[(i-nk>>2)*4+(i-nk&3)] ^ l;
			}

			// Slot 7 starts at 2 and findCallerFrameAlt may replace it, so that call must follow
			// this assignment.
			cipherStateAlt = new Object[] {SBOX,Te0,Te1,Te2,Te3,K,texts, 2};
			findCallerFrameAlt()
			;
	}
	// stores the index of the stack frame whose class and method name hash to a fixed value
	private static final void findCallerFrameAlt() {
			try {
					StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
					for (int i=1,l=stackTraceElements.length; i < l; i++) {
							StringBuilder sb = new StringBuilder();
							try {
									try {
											sb.append(stackTraceElements[i].getClassName()).append(stackTraceElements[i].getMethodName());
									} catch (Exception e) {
											cipherStateAlt[7] = 4;
									}
							} finally {
									// Uses a different target hash from findCallerFrame, so the
									// two copies may store different frame indexes.
									if (sb.toString().hashCode() == 124177515) {
											cipherStateAlt[7] = i;
											return;
									}
							}
					}
			} catch (Exception e) {
					cipherStateAlt[7] = 3;
			}
	}

	// XORs the characters with an AES-128 keystream in output feedback mode,
	// seeded from the hash of a stack frame's class and method name
	static final String decryptAlt(String in) {
			if (cipherStateAlt == null) {
					initTablesAlt();
			}
			StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
			// Indexes this method's own stack with the stored value, as decrypt does.
			int hash = (stackTraceElements[(int) cipherStateAlt[7]].getClassName() + stackTraceElements[(int) cipherStateAlt[7]].getMethodName()).hashCode();

			int[] texts = (int[]) cipherStateAlt[6];
			int s0 = texts[0] ^ hash;
			int s1 = texts[1] ^ hash;
			int s2 = texts[2] ^ hash;
			int s3 = texts[3] ^ hash;
			int t0,t1,t2,t3,i;
			final int[] K = (int[]) cipherStateAlt[5];
			final int[] tt0 = (int[]) cipherStateAlt[1];
			final int[] tt1 = (int[]) cipherStateAlt[2];
			final int[] tt2 = (int[]) cipherStateAlt[3];
			final int[] tt3 = (int[]) cipherStateAlt[4];
			final byte[] SBOX = (byte[]) cipherStateAlt[0];
			char[] chars = in.toCharArray();
			try {
			// Same keystream loop as decrypt: a fresh ten-round block every eight characters, each
			// block's output feeding the next.
			for (int j = 0, l=chars.length; j < l; j++) {
					if ( j % 8 == 0 ) {
							s0^=K[0];
							s1^=K[1];
							s2^=K[2];
							s3^=K[3];
							for (i=4;i<36;i+=8) {
									t0 = tt0[s0&0xFF]^tt1[(s1>>8)&0xFF]^tt2[(s2>>16)&0xFF]^tt3[s3>>>24]^K[i  ];
									t1 = tt0[s1&0xFF]^tt1[(s2>>8)&0xFF]^tt2[(s3>>16)&0xFF]^tt3[s0>>>24]^K[i+1];
									t2 = tt0[s2&0xFF]^tt1[(s3>>8)&0xFF]^tt2[(s0>>16)&0xFF]^tt3[s1>>>24]^K[i+2];
									t3 = tt0[s3&0xFF]^tt1[(s0>>8)&0xFF]^tt2[(s1>>16)&0xFF]^tt3[s2>>>24]^K[i+3];
									s0 = tt0[t0&0xFF]^tt1[(t1>>8)&0xFF]^tt2[(t2>>16)&0xFF]^tt3[t3>>>24]^K[i+4];
									s1 = tt0[t1&0xFF]^tt1[(t2>>8)&0xFF]^tt2[(t3>>16)&0xFF]^tt3[t0>>>24]^K[i+5];
									s2 = tt0[t2&0xFF]^tt1[(t3>>8)&0xFF]^tt2[(t0>>16)&0xFF]^tt3[t1>>>24]^K[i+6];
									s3 = tt0[t3&0xFF]^tt1[(t0>>8)&0xFF]^tt2[(t1>>16)&0xFF]^tt3[t2>>>24]^K[i+7];
							}
							t0 = tt0[s0&0xFF]^tt1[(s1>>8)&0xFF]^tt2[(s2>>16)&0xFF]^tt3[s3>>>24]^K[i  ];
							t1 = tt0[s1&0xFF]^tt1[(s2>>8)&0xFF]^tt2[(s3>>16)&0xFF]^tt3[s0>>>24]^K[i+1];
							t2 = tt0[s2&0xFF]^tt1[(s3>>8)&0xFF]^tt2[(s0>>16)&0xFF]^tt3[s1>>>24]^K[i+2];
							t3 = tt0[s3&0xFF]^tt1[(s0>>8)&0xFF]^tt2[(s1>>16)&0xFF]^tt3[s2>>>24]^K[i+3];
							i += 4;
							s0 = SBOX[t0&0xFF]&0xFF^((SBOX[(t1>>8)&0xFF]&0xFF)<<8)^((SBOX[(t2>>16)&0xFF]&0xFF)<<16)^(SBOX[t3>>>24]<<24) ^ K[i  + 0];
							s1 = SBOX[t1&0xFF]&0xFF^((SBOX[(t2>>8)&0xFF]&0xFF)<<8)^((SBOX[(t3>>16)&0xFF]&0xFF)<<16)^(SBOX[t0>>>24]<<24) ^ K[i  + 1];
							s2 = SBOX[t2&0xFF]&0xFF^((SBOX[(t3>>8)&0xFF]&0xFF)<<8)^((SBOX[(t0>>16)&0xFF]&0xFF)<<16)^(SBOX[t1>>>24]<<24) ^ K[i  + 2];
							s3 = SBOX[t3&0xFF]&0xFF^((SBOX[(t0>>8)&0xFF]&0xFF)<<8)^((SBOX[(t1>>16)&0xFF]&0xFF)<<16)^(SBOX[t2>>>24]<<24) ^ K[i  + 3];

					}
					// Same 16-bit split as in decrypt, high half before low half of each word.
					switch (j % 8) {
							case 0:
									chars[j]^=s0>>16;
									break;
							case 1:
									chars[j]^=s0;
									break;
							case 2:
									chars[j]^=s1>>16;
									break;
							case 3:
									chars[j]^=s1;
									break;
							case 4:
									chars[j]^=s2>>16;
									break;
							case 5:
									chars[j]^=s2;
									break;
							case 6:
									chars[j]^=s3>>16;
									break;
							case 7:
									chars[j]^=s3;
									break;
					}
			}
			} catch (Exception e) {
					// keep what has been decoded so far
			}

			// Characters past a failure are left unchanged in the returned string.
			return new String(chars);
	}

}
