// Stand-in: Kotlin's Charsets under the minified name that HomeUrlSupplier reads; hands on to kotlin-stdlib.
package y4;

import java.nio.charset.Charset;

import kotlin.text.Charsets;

public final class a_2 {
    public static final Charset a = Charsets.UTF_8;
}
