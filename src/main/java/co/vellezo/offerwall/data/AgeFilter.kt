/*
 * Inclusive age range checked by Ad.isPassedTargetAge. Each default bound leaves that side open.
 */
package co.vellezo.offerwall.data

data class AgeFilter(var from: Int = Int.MIN_VALUE, var to: Int = Int.MAX_VALUE)
