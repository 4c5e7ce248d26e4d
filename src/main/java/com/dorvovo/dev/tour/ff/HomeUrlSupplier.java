/*
 * Builds the home URL string on each call by decoding the four ByteTables tables with running
 * offsets and reading the joined bytes as UTF-8.
 */
package com.dorvovo.dev.tour.ff;

import kotlin.collections.ArraysKt;
import kotlin.text.Charsets;

public final class HomeUrlSupplier implements kotlin.jvm.functions.Function0 {
    @Override
    public final Object invoke() {
        // Offsets 0, 15, 30 and 45 are running byte positions because the first three tables hold
        // 15 entries each; changing a table's length shifts the offsets of every table after it.
        byte[] bytes = ArraysKt.plus(
                ArraysKt.plus(
                        ArraysKt.plus(ByteTables.decode(ByteTables.TABLE_A, 0), ByteTables.decode(ByteTables.TABLE_B, 15)),
                        ByteTables.decode(ByteTables.TABLE_C, 30)),
                ByteTables.decode(ByteTables.TABLE_D, 45));
        return new String(bytes, Charsets.UTF_8);
    }
}
