/*
 * Looks up each environment's server base URL from system properties, so the same build can be
 * pointed at any server.
 */
package co.vellezo.offerwall

/**
 * Base URLs of the offerwall server for each [Environment2]. They are settings, not part of the
 * code: the system property `vellezo.server.<environment>` (e.g. `vellezo.server.production`),
 * read when the environment is chosen. With none set, every server call fails with an error.
 */
object ServerConfig {

    class Endpoint(val baseUrl: String?)

    @JvmStatic
    fun development() = endpoint(Environment2.Development)

    @JvmStatic
    fun staging() = endpoint(Environment2.Staging)

    @JvmStatic
    fun production() = endpoint(Environment2.Production)

    /**
     * The property name uses the enum name lowercased, so Staging reads vellezo.server.staging; an
     * unset property leaves baseUrl null.
     */
    private fun endpoint(environment: Environment2) =
            Endpoint(System.getProperty("vellezo.server." + environment.name.lowercase()))
}
