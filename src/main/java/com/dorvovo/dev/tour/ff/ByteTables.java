/*
 * Holds four int tables and decodes them into bytes, which HomeUrlSupplier joins into the home URL
 * string. Each output byte depends on its value and on its global position pos = offset + i, so a
 * table must be decoded with the same offset HomeUrlSupplier uses for it.
 */
package com.dorvovo.dev.tour.ff;

public abstract class ByteTables {
    public static final int[] TABLE_A = new int[]{117, 182, 164, 121, 179, 159, 79, 97, 38, 76, 224, 221, 170, 84, 232};
    public static final int[] TABLE_B = new int[]{150, 192, 1, 98, 198, 84, 0, 104, 48, 65, 231, 183, 119, 175, 61};
    public static final int[] TABLE_C = new int[]{163, 103, 134, 172, 182, 65, 246, 149, 186, 81, 51, 102, 92, 121, 174};
    public static final int[] TABLE_D = new int[]{240, 157, 227, 21, 104, 134, 5, 128, 83, 165, 104, 252, 144, 100, 97, 38, 44, 93};

    public static byte[] decode(int[] src, int offset) {
        byte[] out = new byte[src.length];
        int i = 0;
        int len = src.length;
        while (i < len) {
            int pos = offset + i;
            int v = src[i];
            // The right-rotation count r cycles through 1 to 5 with position. Example: pos 6 gives
            // k 1, r 2 and the XOR key (6*7+210)&0xFF = 252.
            int k = pos % 5;
            int r = (k + 1) % 8;
            int mixed = (v << (8 - r)) | (v >> r);
            out[i] = (byte) (((mixed & 0xFF) ^ ((pos * 7 + 210) & 0xFF)) & 0xFF);
            i++;
        }
        return out;
    }
}
