package com.dorvovo.dev.tour.ff;

public final class HomeUrlSupplier implements kotlin.jvm.functions.Function0 {
    @Override
    public final Object invoke() {
        // The offsets 0, 15, 30 and 45 match the lengths of the tables before each one, so byte
        // positions run on without a break.
        byte[] bytes = p4.b_2.u0(
                p4.b_2.u0(
                        p4.b_2.u0(ByteTables.decode(ByteTables.TABLE_A, 0), ByteTables.decode(ByteTables.TABLE_B, 15)),
                        ByteTables.decode(ByteTables.TABLE_C, 30)),
                ByteTables.decode(ByteTables.TABLE_D, 45));
        return new String(bytes, y4.a_2.a);
    }
}
