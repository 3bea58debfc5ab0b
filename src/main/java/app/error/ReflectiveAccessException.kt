/*
 * Wraps an IllegalAccessException in an Exception subtype, keeping the original as its cause.
 */
package app.error

class ReflectiveAccessException(cause: IllegalAccessException) : Exception(cause)
