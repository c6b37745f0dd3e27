/*
 * Data class pairing a click key with its landing URL.
 */
package co.vellezo.offerwall.data

data class Participate(
        var clickKey: String,
        var landingUrl: String
)
