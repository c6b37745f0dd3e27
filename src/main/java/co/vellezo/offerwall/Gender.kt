/*
 * Converts between stored gender codes and targeting letters: a stored "2" gives FEMALE, whose
 * targeting code is F.
 */
package co.vellezo.offerwall

/**
 * The user's gender for ad targeting: [value] is what is stored and what the app's sign-up sends
 * (1 male, 2 female), [types] is the code that an ad's `detarget_genders` lists.
 */
enum class Gender(val value: String, val types: String) {
    UNKNOWN("0", "U"),
    MALE("1", "M"),
    FEMALE("2", "F");

    companion object {
        /** Unknown values give [UNKNOWN]. */
        @JvmStatic
        fun fromValue(value: String): Gender = values().firstOrNull { it.value == value } ?: UNKNOWN
    }
}
