/*
 * Carries the number of bytes a load transferred.
 */
package loader

class LoadResult(@JvmField val bytesLoaded: Long)
