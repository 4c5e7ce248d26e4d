// Stand-in: Kotlin's ByteArray.plus under the minified name that HomeUrlSupplier calls; hands on to kotlin-stdlib.
package p4;

import kotlin.collections.ArraysKt;

public final class b_2 {
    public static byte[] u0(byte[] first, byte[] second) {
        return ArraysKt.plus(first, second);
    }
}
