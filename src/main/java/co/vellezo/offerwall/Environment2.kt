/*
 * Selects which configured server base URL the SDK calls.
 */
package co.vellezo.offerwall

/** The offerwall server to talk to; each has its base URL in [ServerConfig]. */
enum class Environment2 {
    Development, Staging, Production
}
