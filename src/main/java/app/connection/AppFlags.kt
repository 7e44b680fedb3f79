/*
 * Holds a single Boolean flag, set to true, readable from Java as a field.
 */
package app.connection

object AppFlags {
    @JvmField
    val enabled: Boolean = true
}
