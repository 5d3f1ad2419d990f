// Stand-in for android-gif-drawable's GifImageView (pl.droidsonroids.gif). The real library's GIF
// decoder is a native library built for Android only, which no JVM host can load; see GifDrawable.
// Layouts inflate this class by name; it shows a GifDrawable, or any other drawable, as an ImageView.
package pl.droidsonroids.gif

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView

/**
 * Attributes go straight to ImageView; the library's class loads a GIF src as GifDrawable.
 */
open class GifImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : ImageView(context, attrs, defStyleAttr)
