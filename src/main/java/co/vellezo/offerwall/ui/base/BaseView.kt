package co.vellezo.offerwall.ui.base

/**
 * Base view interface that should be implemented by [Activity]s or [Fragment]s that act as View.
 *
 * @param <T> the actual object extending [BasePresenter].
 */
interface BaseView<in T> {

    /**
     * T is contravariant, so a view taking a wider presenter type also fits.
     */
    fun setPresenter(presenter: T)

}
