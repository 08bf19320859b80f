/*
 * Turns an encoded string back into plain text by XORing its chars with a keystream from a
 * table-driven 128-bit block cipher run in output-feedback mode. The first decrypt call runs
 * initTables, which builds the S-box, four round tables, the 44-word expanded key, the counter
 * seed and five reflected methods, then asks doIt for an element index, storing everything in
 * tables. Each call hashes two reflected results taken from the element at that index, mixes the
 * hash into the counter, and encrypts the counter once per eight chars. Failures leave decrypt
 * through rethrow as unchecked throws.
 */
package com.yandex.metrica.impl.interact;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

// Decrypts string constants with an AES-based keystream keyed by the calling method.
public class StringDecryptor {

    /**
     * Slot layout: 0 S-box, 1 to 4 round tables, 5 expanded key, 6 counter seed, 7 to 11 reflected
     * methods, 12 the element index from doIt; it stays null until initTables finishes.
     */
    private static transient Object[] tables;

    // Finds the first stack frame (after the top one) whose class and method names hash to the expected value.
    private static final int doIt() throws IllegalAccessException, InvocationTargetException {
        Object[] stackTrace = (Object[])(Object[])((Method)tables[8]).invoke(((Method)tables[7]).invoke(null, (Object[])null), (Object[])null);
        // Scanning starts at index 1, skipping element 0; if no element matches the fixed hash the
        // method returns 0 and decrypt then hashes element 0.
        for (int i = 1, j = stackTrace.length; i < j; i++) {
            if ((""
                    + ((Method)tables[10]).invoke(stackTrace[i], (Object[])null)
                    + ((Method)tables[11]).invoke(stackTrace[i], (Object[])null)).hashCode() == 1533283797) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Relies on Java masking shift distances to five bits, so i << -j acts as i << (32 - j); for
     * example rotateRight(0x11223344, 8) gives 0x44112233.
     */
    private static final int rotateRight(int i, int j) {
        int unusedShift = j + i >> 24;
        return (i >>> j) | (i << -j);
    }

    private static final int substituteWord(byte[] sBox, int i) {
        int j = sBox[14] << 16;
        try {
            // Replaces each of the four bytes of the word through sBox; the low three lookups are
            // masked to 0xff, while the top one needs no mask because shifting by 24 discards its
            // sign bits. If sBox[0] is 99, a zero word becomes 0x63636363.
            int low = sBox[0x00FF & i] & 0xff
                    | (sBox[0x00FF & (i >> 0x08)] & 0xff) << 0x08
                    | (sBox[0x00FF & (i >> 0x10)] & 0xff) << 0x10;
            j = sBox[0x00FF & (i >> 0x18)] << 0x18 | low;
            return j;
        } catch (Exception e) {
        }
        try {
            return sBox[0x007F & i] >> 0x08;
        } catch (Exception e) {
        }
        return j;
    }

    static final String decrypt(String s) {
        try {
            if (tables == null) {
                initTables();
            }
            Object[] stackTrace = (Object[])(Object[])((Method)tables[8]).invoke(((Method)tables[7]).invoke(null, (Object[])null), (Object[])null);
            int hash = (
                ""
                + ((Method)tables[10]).invoke(stackTrace[((Integer)tables[12]).intValue()], (Object[])null)
                + ((Method)tables[11]).invoke(stackTrace[((Integer)tables[12]).intValue()], (Object[])null)).hashCode();
            // The caller-dependent hash enters every counter word, so the same input string
            // decodes differently when reached from another position.
            int i0 = hash ^ ((int[])(int[])tables[6])[0];
            int i1 = hash ^ ((int[])(int[])tables[6])[1];
            int i2 = hash ^ ((int[])(int[])tables[6])[2];
            int i3 = hash ^ ((int[])(int[])tables[6])[3];
            int[] roundKeys = (int[]) tables[5];
            int[] t0 = (int[]) tables[1];
            int[] t1 = (int[]) tables[2];
            int[] t2 = (int[]) tables[3];
            int[] t3 = (int[]) tables[4];
            byte[] sBox = (byte[]) tables[0];
            char[] c = (char[]) ((Method)tables[9]).invoke(s, (Object[])null);
            int r = c.length;
            for (int j = 0; j < r; j++) {
                // Each 128-bit block yields eight 16-bit chars, so the counter is re-encrypted at
                // j = 0, 8, 16 and so on, and the output becomes the next counter.
                if (j % 8 == 0) {
                    // encrypt the counter block to get keystream for the next eight characters
                    try {
                        int x0 = i0 ^ roundKeys[0];
                        int x1 = i1 ^ roundKeys[1];
                        int x2 = i2 ^ roundKeys[2];
                        int x3 = roundKeys[3] ^ i3;
                        int l;
                        // Each pass runs two rounds and moves l by 8 overall, so the loop covers
                        // eight rounds with l at 4, 12, 20 and 28 and exits at 36; the two rounds
                        // below then use key words 36 to 43, ten rounds in all.
                        for (l = 4; l < 36; l += 4) {
                            int y0 = t0[x0 & 0xff] ^ t1[x1 >> 8 & 0xff] ^ t2[x2 >> 16 & 0xff] ^ t3[x3 >>> 24] ^ roundKeys[l];
                            int y1 = t0[x1 & 0xff] ^ t1[x2 >> 8 & 0xff] ^ t2[x3 >> 16 & 0xff] ^ t3[x0 >>> 24] ^ roundKeys[l + 1];
                            int y2 = t0[x2 & 0xff] ^ t1[x3 >> 8 & 0xff] ^ t2[x0 >> 16 & 0xff] ^ t3[x1 >>> 24] ^ roundKeys[l + 2];
                            int y3 = t0[x3 & 0xff] ^ t1[x0 >> 8 & 0xff] ^ t2[x1 >> 16 & 0xff] ^ t3[x2 >>> 24] ^ roundKeys[l + 3];
                            l += 4;
                            x0 = t0[y0 & 0xff] ^ t1[y1 >> 8 & 0xff] ^ t2[y2 >> 16 & 0xff] ^ t3[y3 >>> 24] ^ roundKeys[l];
                            x1 = t0[y1 & 0xff] ^ t1[y2 >> 8 & 0xff] ^ t2[y3 >> 16 & 0xff] ^ t3[y0 >>> 24] ^ roundKeys[l + 1];
                            x2 = t0[y2 & 0xff] ^ t1[y3 >> 8 & 0xff] ^ t2[y0 >> 16 & 0xff] ^ t3[y1 >>> 24] ^ roundKeys[l + 2];
                            x3 = t0[y3 & 0xff] ^ t1[y0 >> 8 & 0xff] ^ t2[y1 >> 16 & 0xff] ^ t3[y2 >>> 24] ^ roundKeys[l + 3];
                        }
                        int y0 = t0[x0 & 0xff] ^ t1[x1 >> 8 & 0xff] ^ t2[x2 >> 16 & 0xff] ^ t3[x3 >>> 24] ^ roundKeys[l];
                        int y1 = t0[x1 & 0xff] ^ t1[x2 >> 8 & 0xff] ^ t2[x3 >> 16 & 0xff] ^ t3[x0 >>> 24] ^ roundKeys[l + 1];
                        int y2 = t0[x2 & 0xff] ^ t1[x3 >> 8 & 0xff] ^ t2[x0 >> 16 & 0xff] ^ t3[x1 >>> 24] ^ roundKeys[l + 2];
                        int y3 = t0[x3 & 0xff] ^ t1[x0 >> 8 & 0xff] ^ t2[x1 >> 16 & 0xff] ^ t3[x2 >>> 24] ^ roundKeys[l + 3];
                        int last = l + 4;
                        // The last round uses only the S-box, with no column mixing, as the final
                        // round of this cipher does.
                        i0 = roundKeys[last] ^ (sBox[y0 & 0xff] & 0xff ^ (sBox[y1 >> 8 & 0xff] & 0xff) << 8
                                ^ (sBox[y2 >> 16 & 0xff] & 0xff) << 16 ^ sBox[y3 >>> 24] << 24);
                        i1 = roundKeys[last + 1] ^ (sBox[y1 & 0xff] & 0xff ^ (sBox[y2 >> 8 & 0xff] & 0xff) << 8
                                ^ (sBox[y3 >> 16 & 0xff] & 0xff) << 16 ^ sBox[y0 >>> 24] << 24);
                        i2 = roundKeys[last + 2] ^ (sBox[y2 & 0xff] & 0xff ^ (sBox[y3 >> 8 & 0xff] & 0xff) << 8
                                ^ (sBox[y0 >> 16 & 0xff] & 0xff) << 16 ^ sBox[y1 >>> 24] << 24);
                        i3 = roundKeys[last + 3] ^ (sBox[y3 & 0xff] & 0xff ^ (sBox[y0 >> 8 & 0xff] & 0xff) << 8
                                ^ (sBox[y1 >> 16 & 0xff] & 0xff) << 16 ^ sBox[y2 >>> 24] << 24);
                    } catch (Throwable blockError) {
                        // If a block fails, decoding stops and the remaining chars are returned
                        // unchanged.
                        break;
                    }
                }
                try {
                    // Even positions take the high 16 bits of a word and odd positions the low 16,
                    // since the compound XOR narrows to char; j = 0 uses i0 >> 16, j = 1 uses i0,
                    // j = 2 uses i1 >> 16.
                    switch (j % 8) {
                        case 0:
                            c[j] ^= i0 >> 16;
                            break;

                        case 1:
                            c[j] ^= i0;
                            break;

                        case 2:
                            c[j] ^= i1 >> 16;
                            break;

                        case 3:
                            c[j] ^= i1;
                            break;

                        case 4:
                            c[j] ^= i2 >> 16;
                            break;

                        case 5:
                            c[j] ^= i2;
                            break;

                        case 6:
                            c[j] ^= i3 >> 16;
                            break;

                        case 7:
                            c[j] ^= i3;
                            break;
                    }
                } catch (Throwable ignored) {
                }
            }
            return new String(c);
        } catch (Throwable thrown) {
            // rethrow lets checked reflective exceptions leave decrypt without being declared.
            throw rethrow(thrown);
        }
    }

    private static final void initTables() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        int[] EXP = new int[0x0100];
        byte[] sBox = new byte[0x0100];
        int[] T0 = new int[0x0100];
        int[] T1 = new int[0x0100];
        int[] T2 = new int[0x0100];
        int[] T3 = new int[0x0100];
        int[] RKCon = new int[30];
        int m = 0;
        int e = 1;
        // Fills EXP with successive powers of 3 in GF(2^8) reduced by 0x11B: e ^ (e << 1) is e
        // times 3, giving 1, 3, 5, 15, 17.
        while (m < 0x0100) {
            EXP[m] = e;
            e ^= (e << 1) ^ ((e >>> 7) * 0x011B);
            m++;
        }
        // Zero has no inverse, so its entry is set directly to 99 (0x63).
        sBox[0x0000] = (byte)99;
        try {
            for (m = 0; m < (1 << 8) - 1; m += 1) {
                // EXP repeats every 255 steps, so EXP[255 - m] is the inverse of EXP[m]; for m =
                // 0, EXP[255] equals EXP[0], which is 1.
                e = EXP[(1 << 8) - 1 - m];
                // Copying the byte into bits 8 to 15 makes the right shifts below act as 8-bit
                // left rotations by 4, 3, 2 and 1, the affine step of the S-box.
                e |= e << 8;

                e ^= (e >> 4) ^ (e >> 5) ^ (e >> 6) ^ (e >> 7);
                sBox[EXP[m]] = (byte)(e ^ 0x63);
            }
            for (m = 0; m < (1 << 8); m = 1 + m) {
                int b = (255 & sBox[m]);
                int doubled = ((b << 1) ^ ((b >>> 7) * 0x011B));
                // Packs the column [2s, s, s, 3s] low byte first, matching the low-byte-first word
                // order decrypt uses; s = 1 gives doubled 2 and x = 0x03010102.
                int x = ((b << 8) ^ (((b ^ doubled) << 24) ^ (b << 16)) ^ doubled) & ~0;
                T0[m] = x;
                // x >>> -8 shifts right by 24, so T1 to T3 are T0 rotated left by 8, 16 and 24
                // bits.
                T1[m] = (x << 8) | (x >>> -8);
                T2[m] = (x << 16) | (x >>> -16);
                T3[m] = (x >>> -24) | (x << 24);
            }
            e = 1;
            // Round constants come from repeated doubling: 1, 2, 4 up to 0x80, then 0x1B and 0x36;
            // key expansion reads only the first ten.
            for (m = 0; m < RKCon.length; m++) {
                RKCon[m] = e;
                e = ((e >>> 7) * 0x011B) ^ (e << 1);
            }
        } catch (Exception ex) { }
        byte[] mappedPseudoByte = new byte[16];
        byte[] globalKey = new byte[]{};
        byte[] salt = new byte[]{};
        try {
            // Each key byte is taken from globalKey at a position chosen by a salt entry; the
            // finally block fills the second eight bytes even if the first eight fail.
            mappedPseudoByte[0] = globalKey[salt[0x0055] & 0xff];
            mappedPseudoByte[1] = globalKey[salt[0x00b1] & 0xff];
            mappedPseudoByte[2] = globalKey[salt[0x0090] & 0xff];
            mappedPseudoByte[3] = globalKey[salt[0x00a4] & 0xff];
            mappedPseudoByte[4] = globalKey[salt[0x00fc] & 0xff];
            mappedPseudoByte[5] = globalKey[salt[0x0007] & 0xff];
            mappedPseudoByte[6] = globalKey[salt[0x00e9] & 0xff];
            mappedPseudoByte[7] = globalKey[salt[0x008a] & 0xff];
        } catch (Exception ex) {
        } finally {
            mappedPseudoByte[8] = globalKey[salt[0x003f] & 0xff];
            mappedPseudoByte[9] = globalKey[salt[0x00d0] & 0xff];
            mappedPseudoByte[10] = globalKey[salt[0x00ff] & 0xff];
            mappedPseudoByte[11] = globalKey[salt[0x001a] & 0xff];
            mappedPseudoByte[12] = globalKey[salt[0x0078] & 0xff];
            mappedPseudoByte[13] = globalKey[salt[0x0047] & 0xff];
            mappedPseudoByte[14] = globalKey[salt[0x0019] & 0xff];
            mappedPseudoByte[15] = globalKey[salt[0x005d] & 0xff];
        }
        int[] pseudokey = new int[44];
        int i = 0;
        int j = 0;
        int k;
        int word = 0;
        for (i = 0; i < 16; ) {
            try {
                // Packs four bytes per word, low byte first; by operator precedence the index is
                // ((word >> 2) * 4 + word) & 3, which equals word for 0 to 3.
                pseudokey[(word >> 2) * 4 + word & 3] = (mappedPseudoByte[i] & 255) | ((mappedPseudoByte[i + 1] & 255) << 8) | ((mappedPseudoByte[i + 2] & 255) << 16) | (mappedPseudoByte[i + 3] << 24);
                i += 4;
                word++;
            } catch (Exception ex) {
                break;
            }
        }
        try {
            for (i = 4, j = pseudokey.length; i < j;) {

                // Together with pos and pos2 below, these index sums reduce to i - 1, i and i - 4,
                // so word i is word i - 4 XORed with the previous word.
                int w = ((i-1) >> 2)*(4)+((i-1)&3);
                k = pseudokey[w];
                if (i % 4 == 0) {
                    // On low-byte-first words a right rotation by 8 moves the lowest byte to the
                    // top, the word rotation of the key schedule; for i = 4 the constant is
                    // RKCon[0], which is 1.
                    k = rotateRight(k, 0x0008);
                    k = substituteWord(sBox, k) ^ RKCon[(i >> 2) - 1];
                }
                int mod2 = (i-4) % 4;
                int blocks2 = (i-4)/ 4;
                int pos2 =  blocks2*(4)+mod2;
                int mod = i % 4;
                int blocks = i/ 4;
                int pos =  blocks*(4)+mod;
                pseudokey[pos] = k ^ pseudokey[pos2];
                i++;
            }
        } catch (Exception ex) { }
        int[] counterSeed = new int[]{};
        Object[] newTables = new Object[13];
        newTables[0] = sBox;
        newTables[1] = T0;
        newTables[2] = T1;
        newTables[3] = T2;
        newTables[4] = T3;
        newTables[5] = pseudokey;
        newTables[6] = counterSeed;
        char[] encoded = new char[]{};
        // Each encoded char is shifted back by a globalKey byte chosen cyclically by position.
        for (m = 0; m < encoded.length; m++) {
            int offset = m % (globalKey.length);
            encoded[m] -= globalKey[offset];
        }
        // The slices at offsets 0, 16, 29, 42, 58, 69, 96 and 108 give class and method names;
        // each reflected method takes no arguments.
        newTables[7] = Class.forName(String.valueOf(encoded, 0, 16)).getMethod(String.valueOf(encoded, 16, 13), (Class[]) null);
        newTables[8] = Class.forName(String.valueOf(encoded, 0, 16)).getMethod(String.valueOf(encoded, 29, 13), (Class[]) null);
        newTables[9] = Class.forName(String.valueOf(encoded, 42, 16)).getMethod(String.valueOf(encoded, 58, 11), (Class[]) null);
        newTables[10] = Class.forName(String.valueOf(encoded, 69, 27)).getMethod(String.valueOf(encoded, 96, 12), (Class[]) null);
        newTables[11] = Class.forName(String.valueOf(encoded, 69, 27)).getMethod(String.valueOf(encoded, 108, 13), (Class[]) null);
        // tables must be published before doIt runs, since doIt reads slots 7, 8, 10 and 11; slot
        // 12 is filled just after.
        tables = newTables;
        newTables[12] = doIt();
        tables = newTables;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
