/*
 * Wraps a result value, which may be null.
 */
package result

class ResultWrapper(@JvmField val value: Any?)
