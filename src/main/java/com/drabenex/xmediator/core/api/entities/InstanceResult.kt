@file:Suppress("INAPPLICABLE_JVM_NAME")

package com.drabenex.xmediator.core.api.entities

import kotlin.time.Duration

/**
 * Represents the actual result of a mediation instance
 */
sealed class InstanceResult {

    /**
     * Every result, attempted or not, carries its instance information; only Attempted subclasses
     * add a latency, so Unused has none.
     */
    abstract val information: InstanceInformation

    /**
     * Represents all instances attempted to get an ad at a mediation
     */
    sealed class Attempted : InstanceResult() {

        /**
         * Operation time, exposed on the JVM as getLatencyInMillis
         */
        @get:JvmName("getLatencyInMillis")
        abstract val latency: Duration
    }

    /**
     * Represents an instance that was not attempted to get an ad at a mediation
     *
     * @property information The instance information
     */
    data class Unused(override val information: InstanceInformation) : InstanceResult()

    /**
     * Represents an instance that failed to get an ad at a mediation
     *
     * @property information The instance information
     * @property latency The latency time to attempt got at refuses an ad. After this time it's marked as failure
     * @property error The reason error instance got a failure at getting at the mediation
     */
    data class Failure(
        override val information: InstanceInformation,
        @get:JvmName("getLatencyInMillis")
        override val latency: Duration,
        val error: InstanceError,
    ) : Attempted()

    /**
     * Represents an instance that succeed to get an ad at a mediation
     *
     * @property information The instance information
     * @property latency The latency time to attempt to get an ad. After this time it's marked as failure
     * @property subNetworkName Represents the subnetwork by a given adNetwork
     * @property creativeId Represents the creative id returned by the adNetwork
     * @property ecpm The eCPM value obtained from the adNetwork
     * @property mediation Name of the Mediation that provided this instance
     * @property adNetwork Name of the Ad Network of this instance
     */
    data class Success(
        override val information: InstanceInformation,
        @get:JvmName("getLatencyInMillis")
        override val latency: Duration,
        val subNetworkName: String?,
        val creativeId: String?,
        val ecpm: Float,
        val mediation: String,
        val adNetwork: String,
    ) : Attempted() {
        /**
         * The replacement is not equivalent: networkName holds the instance name, e.g.
         * "NetworkName Interstitial 2", while adNetwork holds the network name.
         */
        @Deprecated(
            message = "This field is deprecated and will be removed in a future release. Please use adNetwork instead.",
            replaceWith = ReplaceWith("adNetwork")
        )
        /**
         * Declared in the body, so it is left out of equals, hashCode, toString, copy and
         * componentN. It is fixed at construction from information.name.
         */
        val networkName: String = information.name
    }
}
