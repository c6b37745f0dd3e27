/*
 * Data class wrapping a list of Ad entries, with generated equality and copying.
 */
package co.vellezo.offerwall.data

data class AdList(val ads: List<Ad>)
