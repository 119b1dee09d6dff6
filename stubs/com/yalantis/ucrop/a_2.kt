// Stand-in for an obfuscated listener event of a library (a_2): gives its kind to the listener.
package com.yalantis.ucrop

import util.ListenerEvent
import util.ValueConsumer

class a_2(@JvmField val kind: Int) : ListenerEvent {
    override fun invoke(item: Any?) = (item as ValueConsumer).accept(kind)
}
