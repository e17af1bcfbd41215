package adsmanager.core.analytics

/**
 * Why an SDK initialization failed. [value] is sent as the failure_reason of
 * ads:initialization-fail.
 */
enum class SdkInitFailureReason(val value: String) {
    /** The playerId passed to initialize is not a UUID. */
    INVALID_PLAYER_ID("invalid_player_id"),

    /** The mediation SDK failed to start. */
    MEDIATION_INIT_FAILED("mediation_init_failed"),

    /** The config server could not be reached and no config was cached on disk. */
    CONFIG_FETCH_FAILED("config_fetch_failed"),

    /** The config server answered with a config that could not be read, and none was cached. */
    CONFIG_INVALID("config_invalid"),
}
