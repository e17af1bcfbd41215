package com.beltatia.platform_unity.wildlife_ads

import java.lang.reflect.Modifier
import java.lang.reflect.Proxy

/**
 * The Unity host's side of the bridge, as Unity builds it: each callback interface is implemented
 * by a proxy (what an AndroidJavaProxy is), here one that hands "name.method(args)" to [sink].
 * [answer] gives what the proxy returns (evaluateDisplayAttempt: null allows, a string blocks).
 */
inline fun <reified T> hostCallback(name: String, noinline sink: (String) -> Unit, noinline answer: () -> String? = { null }): T =
    Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, args ->
        when (method.name) {
            "toString" -> name
            "hashCode" -> name.hashCode()
            "equals" -> false
            else -> { sink("$name.${method.name}(${args.orEmpty().joinToString(", ") { "$it".replace("\n", "\\n") }})"); answer() }
        }
    } as T

/** Calls the bridge's initialize with the nine delegate callbacks, each named after its event. */
fun initializeBridge(playerId: String, sink: (String) -> Unit, block: () -> String? = { null }, done: () -> Unit) =
    WildlifeAdsUnityBridge.initialize(
        "project-1", "staging", playerId,
        hostCallback("adCached", sink), hostCallback("adClicked", sink), hostCallback("adClosed", sink),
        hostCallback("adDisplayed", sink), hostCallback("adDisplayFailed", sink), hostCallback("adRewarded", sink),
        hostCallback("adImpression", sink), hostCallback("bannerAdShown", sink),
        hostCallback("evaluateDisplayAttempt", sink, block), Runnable(done)
    )

/** The bridge is an object with no reset: its state is put back to a fresh start by reflection. */
fun resetBridge() {
    WildlifeAdsUnityBridge::class.java.declaredFields
        .filter { Modifier.isStatic(it.modifiers) && !Modifier.isFinal(it.modifiers) }
        .forEach { field ->
            field.isAccessible = true
            field.set(null, if (field.type == Boolean::class.javaPrimitiveType) false else null)
        }
}
