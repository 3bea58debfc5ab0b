/*
 * Holds one granted flag; toString prints the label BackgroundPermissionGranted instead of the
 * class name.
 */
package app.permission

data class BackgroundPermission(val granted: Boolean) {
    override fun toString() = "BackgroundPermissionGranted(granted=$granted)"
}
