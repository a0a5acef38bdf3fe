/*
 * Checks a byte range from i11 to i12 against UTF-8 well-formedness. It returns 0 when the range
 * is valid and -1 on a malformed sequence, and gives other values when the range ends inside a
 * multi-byte sequence.
 */
package com.google.android.gms.internal.auth;

final class zzhl extends zzhk {
    zzhl() {
    }

    @Override
    final int zza(int i10, byte[] bArr, int i11, int i12) {
        int i13 = i11;
        // Quickly skips the leading run of single-byte characters (non-negative bytes); if this
        // reaches the end, the range is valid.
        while (i13 < i12 && bArr[i13] >= 0) {
            i13++;
        }
        if (i13 >= i12) {
            return 0;
        }
        while (i13 < i12) {
            int i14 = i13 + 1;
            byte b10 = bArr[i13];
            if (b10 < 0) {
                if (b10 < -32) {
                    if (i14 >= i12) {
                        // A two-byte lead with no byte after it: the lead itself is returned.
                        return b10;
                    }
                    if (b10 >= -62) {
                        i13 = i14 + 1;
                        if (bArr[i14] <= -65) {
                            continue;
                        }
                    }
                } else if (b10 < -16) {
                    if (i14 >= i12 - 1) {
                        i13 = i14;
                        return zzhm.zza(bArr, i13, i12);
                    }
                    int i15 = i14 + 1;
                    byte b11 = bArr[i14];
                    // Continuation bytes must be at most -65; the extra tests reject overlong
                    // forms after lead -32 and surrogate forms after lead -19.
                    if (b11 <= -65 && ((b10 != -32 || b11 >= -96) && (b10 != -19 || b11 < -96))) {
                        i13 = i15 + 1;
                        if (bArr[i15] <= -65) {
                            continue;
                        }
                    }
                } else {
                    if (i14 >= i12 - 2) {
                        i13 = i14;
                        return zzhm.zza(bArr, i13, i12);
                    }
                    int i16 = i14 + 1;
                    byte b12 = bArr[i14];
                    if (b12 <= -65) {
                        // One sum keeps only the lead and second-byte pairs allowed in four-byte
                        // forms; e.g. lead -16 with second byte -112 gives 0 and passes.
                        if ((((b10 << 28) + (b12 + 112)) >> 30) == 0) {
                            int i17 = i16 + 1;
                            if (bArr[i16] <= -65) {
                                i13 = i17 + 1;
                                if (bArr[i17] <= -65) {
                                    continue;
                                }
                            }
                        }
                    }
                }
                return -1;
            }
            i13 = i14;
        }
        return 0;
    }
}
