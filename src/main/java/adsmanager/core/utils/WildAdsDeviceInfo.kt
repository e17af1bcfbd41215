package adsmanager.core.utils

import android.content.Context
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import java.util.Locale
import java.util.TimeZone

/**
 * Device and app facts sent with the configuration request. One instance per application.
 */
class WildAdsDeviceInfo private constructor(private val context: Context) {

    /** "tablet" from a smallest width of 600 dp, otherwise "phone". */
    fun deviceType(): String =
        if (context.resources.configuration.smallestScreenWidthDp >= 600) "tablet" else "phone"

    fun deviceModel(): String = Build.MODEL

    /** The locale's country code, for example "BR"; empty when the locale has none. */
    fun regionCode(): String = Locale.getDefault().country

    /** The time zone id, for example "America/Sao_Paulo". */
    fun timeZoneName(): String = TimeZone.getDefault().id

    fun languageCode(): String = Locale.getDefault().language

    /** The app's versionName; empty when it has none. */
    fun appVersion(): String = packageInfo()?.versionName ?: ""

    fun systemVersion(): String = Build.VERSION.RELEASE

    /**
     * longVersionCode from API 28, the int versionCode before; "1" when the lookup fails.
     */
    fun appBuildNumber(): String {
        val info = packageInfo() ?: return "1"
        return if (Build.VERSION.SDK_INT >= 28) {
            info.longVersionCode.toString()
        } else {
            @Suppress("DEPRECATION")
            info.versionCode.toString()
        }
    }

    /** "wifi", "cellular", "ethernet", "other", "none", or "unknown" when it cannot be read. */
    fun connectionType(): String = try {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        if (Build.VERSION.SDK_INT >= 23) {
            val capabilities = manager.getNetworkCapabilities(manager.activeNetwork)
            when {
                capabilities == null -> "none"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
                else -> "other"
            }
        } else {
            @Suppress("DEPRECATION")
            when (manager.activeNetworkInfo?.type) {
                null -> "none"
                ConnectivityManager.TYPE_WIFI -> "wifi"
                ConnectivityManager.TYPE_MOBILE -> "cellular"
                ConnectivityManager.TYPE_ETHERNET -> "ethernet"
                else -> "other"
            }
        }
    } catch (e: Exception) {
        "unknown"
    }

    private fun packageInfo(): PackageInfo? = try {
        context.packageManager.getPackageInfo(context.packageName, 0)
    } catch (e: Exception) {
        null
    }

    companion object {
        @Volatile
        private var instance: WildAdsDeviceInfo? = null

        /** The instance of [context]'s application; a new application gets a new instance. */
        fun getInstance(context: Context): WildAdsDeviceInfo {
            val appContext = context.applicationContext ?: context
            return instance?.takeIf { it.context === appContext }
                ?: synchronized(this) {
                    instance?.takeIf { it.context === appContext }
                        ?: WildAdsDeviceInfo(appContext).also { instance = it }
                }
        }
    }
}
