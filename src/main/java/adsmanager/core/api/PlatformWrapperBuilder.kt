package adsmanager.core.api

import android.app.Activity
import android.content.Context
import java.lang.reflect.InvocationTargetException

/**
 * Builds the host platform's [IPlatformWrapper]. The platform SDK is not a compile-time
 * dependency: its wrapper class is found by name and built through its (Context) constructor.
 */
object PlatformWrapperBuilder {
    /** The host platform SDK's wrapper class (here its stand-in, in stubs/). */
    private const val PLATFORM_WRAPPER_CLASS = "standin.platform.HostPlatform"

    @Throws(
        ClassNotFoundException::class,
        IllegalAccessException::class,
        InstantiationException::class,
        NoSuchMethodException::class,
        InvocationTargetException::class
    )
    fun build(activity: Activity): IPlatformWrapper =
        Class.forName(PLATFORM_WRAPPER_CLASS)
            .getConstructor(Context::class.java)
            .newInstance(activity) as IPlatformWrapper
}
