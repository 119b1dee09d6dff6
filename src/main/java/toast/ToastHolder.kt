/*
 * Holds a toast, which may be null.
 */
package toast

import android.widget.Toast

class ToastHolder(@JvmField val toast: Toast?)
