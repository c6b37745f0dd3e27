/*
 * Lifecycle contract that each screen's presenter implements.
 */
package co.vellezo.offerwall.ui.base

/** A screen's presenter: [subscribe] when its view resumes, [unsubscribe] when it pauses. */
interface BasePresenter {
    fun subscribe()
    fun unsubscribe()
}
