/*
 * Holds one granted flag; toString prints the label FineLocationGranted instead of the class name.
 */
package app.permission

data class FineLocation(val granted: Boolean) {
    override fun toString() = "FineLocationGranted(granted=$granted)"
}
