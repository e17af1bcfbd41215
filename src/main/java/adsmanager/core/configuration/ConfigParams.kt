package adsmanager.core.configuration

/**
 * Config params let the game (or the debug overlay) override standard params of the
 * configuration request, for example to ask for the config of another region.
 */
object ConfigParams {
    /** The request params that may be overridden, in the order the request lists them. */
    val ALLOWED_KEYS: List<String> = listOf(
        "device_type",
        "device_model",
        "region",
        "timezone",
        "device_language",
        "game_version",
        "os_version",
        "build_number",
        "session_count",
        "connection_type",
        "activate_date_timestamp",
    )
}

/**
 * Returns [queryItems] ("key=value") with the value of each item whose key is in [configParams]
 * replaced by the param's value. Params whose key is not in [ConfigParams.ALLOWED_KEYS] are
 * ignored, so the project, player and scopes cannot be overridden.
 */
internal fun applyConfigParamOverrides(
    queryItems: MutableList<String>,
    configParams: Map<String, String>
): List<String> {
    val overrides = configParams.filterKeys { it in ConfigParams.ALLOWED_KEYS }
    return queryItems.map { item ->
        val key = item.substringBefore('=')
        overrides[key]?.let { value -> "$key=$value" } ?: item
    }
}
