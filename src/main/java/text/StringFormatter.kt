package text

object StringFormatter {
    /** The name cut to the 127 characters a trace section allows. */
    @JvmStatic fun traceName(name: String) = if (name.length <= 127) name else name.substring(0, 127)
}
