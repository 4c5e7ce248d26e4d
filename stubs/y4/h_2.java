// Stand-in: Kotlin's CharSequence.isBlank under the minified name that the handlers call; hands on to kotlin-stdlib.
package y4;

import kotlin.text.StringsKt;

public final class h_2 {
    public static boolean m(CharSequence text) {
        return StringsKt.isBlank(text);
    }
}
