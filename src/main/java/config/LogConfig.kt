/*
 * Holds the global logging switch, which is off by default.
 */
package config

object LogConfig {
    @JvmField var showLog = false
}
