// Stand-in for androidx's process lifecycle owner (obfuscated as J_2): g counts started and h
// resumed activities, i and j tell whether pause and stop were sent, l is its registry.
package androidx.lifecycle

class J_2 : LifecycleOwner {
    @JvmField var g = 0
    @JvmField var h = 0
    @JvmField var i = true
    @JvmField var j = true
    @JvmField val l = LifecycleRegistry(this)
    override val lifecycle: Lifecycle get() = l
}
