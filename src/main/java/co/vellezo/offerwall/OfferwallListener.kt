package co.vellezo.offerwall

import android.content.Context
import co.vellezo.offerwall.data.VellezoError

/**
 * Listener for Offerwall callbacks
 *
 */
abstract class OfferwallListener {

    /**
     * Not abstract, so subclasses need not handle it; it is also not open, so it cannot be
     * overridden.
     */
    fun onStarted() {}


    /**
     * Called on success
     *
     * @param value the context
     */
    abstract fun onSuccess(value: Context)


    /**
     * Called when the offerwall gave an error
     *
     * @param error the error
     */
    abstract fun onError(error: VellezoError)


    /**
     * Called when the sdk throw exception.
     *
     * @param throwable the exception
     */
    abstract fun onFailure(throwable: Throwable)

}
