/*
 * Holds a single completion value, which may be null.
 */
package future

class CompletionValue(@JvmField val value: Any?)
