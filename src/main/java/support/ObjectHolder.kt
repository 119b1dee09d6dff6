/*
 * Holds one mutable value, which may be null.
 */
package support

class ObjectHolder(@JvmField var value: Any?)
