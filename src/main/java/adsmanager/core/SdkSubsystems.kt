package adsmanager.core

import adsmanager.core.configuration.ConfigError
import adsmanager.core.configuration.IConfigurationManager
import adsmanager.core.debug.DebugMediationController
import adsmanager.core.debug.SdkDebugHooks
import adsmanager.core.mediation.IMediationController

/**
 * Wraps the SDK's subsystems in their debug decorators. Each decorator passes every call through
 * and only acts while its switch in [SdkDebugHooks] is on.
 */
internal object SdkSubsystems {
    fun wrap(manager: IConfigurationManager): IConfigurationManager = DebugConfigurationManager(manager)

    fun wrap(controller: IMediationController): IMediationController = DebugMediationController(controller)
}

/**
 * While [SdkDebugHooks.forceConfigError] is on, every network fetch fails with a network error.
 * The disk cache still answers, so the cache fallback and the degraded state can be tried out.
 */
private class DebugConfigurationManager(
    private val delegate: IConfigurationManager,
) : IConfigurationManager by delegate {
    override suspend fun <T> fetchConfig(configClass: Class<T>): T {
        if (SdkDebugHooks.forceConfigError) {
            throw ConfigError.NetworkError(Exception("Config error forced from the debug overlay"))
        }
        return delegate.fetchConfig(configClass)
    }
}
