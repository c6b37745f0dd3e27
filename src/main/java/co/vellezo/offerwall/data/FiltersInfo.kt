/*
 * Targeting criteria for one Ad. Empty arrays and blank strings impose no restriction.
 */
package co.vellezo.offerwall.data

class FiltersInfo() {
    var targetMinOsVer: String? = null
    var targetPackages: String? = null
    var detargetGenders: Array<String> = arrayOf()
    var targetAges: Array<AgeFilter> = arrayOf()
}
