/*
 * Holds one Android View in a public JVM field so dispatch code can act on it.
 */
package views

import android.view.View

class ViewHolder(@JvmField val view: View)
