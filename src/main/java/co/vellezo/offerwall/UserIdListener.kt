/*
 * Single-method callback with no arguments, so it carries no result data.
 */
package co.vellezo.offerwall

/** Told when the host app has set a user id. */
interface UserIdListener {
    fun success()
}
