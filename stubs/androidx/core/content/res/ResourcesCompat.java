// Stand-in for androidx.core's ResourcesCompat (Google's Maven repository can't be reached here):
// the one member that the module calls, handing on to Resources.getFont.
package androidx.core.content.res;

import android.content.Context;
import android.graphics.Typeface;

public final class ResourcesCompat {
    private ResourcesCompat() {}

    public static Typeface getFont(Context context, int id) {
        // Resources.getFont needs API 26; the library's doesn't.
        return context.getResources().getFont(id);
    }
}
