// Stand-in for androidx.appcompat's AppCompatImageView (Google's Maven repository can't be reached
// here): a plain ImageView with the constructor that layout inflation calls.
package androidx.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class AppCompatImageView extends ImageView {
    /**
     * Sole constructor; the library has two more.
     */
    public AppCompatImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
