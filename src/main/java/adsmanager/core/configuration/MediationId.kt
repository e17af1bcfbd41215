/*
 * Lists the mediation choices a configuration can name; kotlinx serialization encodes each as its
 * constant name.
 */
package adsmanager.core.configuration

import kotlinx.serialization.Serializable

@Serializable
public enum class MediationId {
    LEVEL_PLAY,
    MAX,
    X3M,
    TEST_MEDIATION,
    HEADLESS,
}
