package typeface

import android.content.Context
import android.graphics.Typeface
import fonts.FontInfo

class TypefaceCompatImpl {
    /** The typeface of the first font, or null when it can't be made. */
    fun createFromFontInfo(context: Context, fonts: Array<FontInfo>, style: Int): Typeface? = try {
        fonts.firstOrNull()?.uri?.path?.let { Typeface.create(Typeface.createFromFile(it), style) }
    } catch (e: RuntimeException) {
        null
    }
}

object TypefaceCompatHolder {
    @JvmField val impl = TypefaceCompatImpl()
}
