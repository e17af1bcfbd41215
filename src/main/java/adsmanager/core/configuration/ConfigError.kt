package adsmanager.core.configuration

/**
 * Why a configuration fetch failed.
 */
sealed class ConfigError(message: String?, cause: Throwable? = null) : Exception(message, cause) {
    /** The request could not be made, or the server answered with a non-2xx status. */
    class NetworkError(cause: Exception) : ConfigError(cause.message, cause)

    /** The server answered, but not with what was asked for. */
    class ApiResponseError(message: String) : ConfigError(message)

    /** The response had no body. */
    object NoData : ConfigError("The response has no body")

    /** The body, or a cached file, does not decode into the config class. */
    class DecodingError(cause: Exception) : ConfigError(cause.message, cause)
}
