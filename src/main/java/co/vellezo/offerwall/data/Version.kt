/*
 * Compares dotted numeric version strings part by part as integers. The constructor rejects
 * anything but digits separated by single dots, and equality follows the comparison.
 */
package co.vellezo.offerwall.data

class Version(private val version: String) : Comparable<Version> {
    override fun compareTo(other: Version): Int {
        // The regex check in init leaves no empty parts, so each part parses with toInt; a part
        // too large for an Int throws NumberFormatException.
        val splitThis = version.split(".").dropLastWhile { it.isEmpty() }.toTypedArray()
        val splitThat = other.version.split(".").dropLastWhile { it.isEmpty() }.toTypedArray()
        val length = Math.max(splitThis.size, splitThat.size)

        // Missing trailing parts count as 0, so "1.0" equals "1"
        for (i in 0 until length) {
            val thisPart = if (i < splitThis.size) splitThis[i].toInt() else 0
            val thatPart = if (i < splitThat.size) splitThat[i].toInt() else 0
            // Parts compare as numbers, so "1.10" against "1.9" finds 10 > 9 at index 1 and
            // returns 1.
            if (thisPart < thatPart) return -1
            if (thisPart > thatPart) return 1
        }

        return 0
    }

    init {
        if (!version.matches("[0-9]+(\\.[0-9]+)*".toRegex())) {
            throw IllegalArgumentException("Invalid version format")
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null) return false
        if (javaClass != other.javaClass) return false

        return compareTo(other as Version) == 0
    }
}
