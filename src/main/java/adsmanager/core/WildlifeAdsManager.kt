/*
 * Serves as the public entry point of the ads SDK. It builds or receives its collaborators (memory
 * monitor, placement manager, analytics reporter, bid-floor calculator, config controller and
 * mediation controller) and routes each public call to one of them. Initialization validates the
 * player id, resolves a config, pushes it to the lightweight components and then initializes
 * mediation; only after that does it set the flag that gates lifecycle work, readiness checks and
 * refreshes. Later configs, whether recovered or passed to updateConfig, go through one in-place
 * path that refuses a change of mediation or of its key. Full-screen shows pass the placement
 * eligibility check and an optional delegate veto before mediation presents them, with analytics
 * reported at each outcome.
 */
package adsmanager.core

import adsmanager.core.analytics.AdOpportunityParams
import adsmanager.core.analytics.AnalyticsReporter
import adsmanager.core.analytics.IAnalyticsReporter
import adsmanager.core.analytics.SdkInitFailureReason
import adsmanager.core.api.AdError
import adsmanager.core.api.AdOpportunityData
import adsmanager.core.api.AdType
import adsmanager.core.api.BannerAutoPosition
import adsmanager.core.api.IAdsDelegate
import adsmanager.core.api.IWildAdsMetadata
import adsmanager.core.api.IWildlifeAdsManager
import adsmanager.core.api.LogLevel
import adsmanager.core.api.PlacementState
import adsmanager.core.api.PlatformWrapperBuilder
import adsmanager.core.api.WildAdsMetadata
import adsmanager.core.configuration.AdsConfigController
import adsmanager.core.configuration.ConfigurationManager
import adsmanager.core.configuration.IConfigurationManager
import adsmanager.core.configuration.MediationId
import adsmanager.core.configuration.WildAdsConfig
import adsmanager.core.debug.DebugActivity
import adsmanager.core.debug.DebugFloatingOverlay
import adsmanager.core.debug.LoadMonitorPanel
import adsmanager.core.internal.BidFloorCalculator
import adsmanager.core.internal.IBidFloorCalculator
import adsmanager.core.internal.IMemoryMonitor
import adsmanager.core.internal.IPlacementManager
import adsmanager.core.internal.MemoryMonitor
import adsmanager.core.internal.PlacementManager
import adsmanager.core.internal.SharedPreferencesEcpmUserFloorStore
import adsmanager.core.internal.SharedPreferencesLastSessionEcpmStore
import adsmanager.core.internal.utils.ConsentManager
import adsmanager.core.internal.utils.DateChecker
import adsmanager.core.mediation.IMediationController
import adsmanager.core.mediation.MediationController
import adsmanager.core.mediation.WildAdInfo
import adsmanager.core.utils.safeFatalError
import adsmanager.core.utils.WildLogger

import android.app.Activity
import android.content.Context

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner

import com.google.firebase.crashlytics.FirebaseCrashlytics

import java.lang.reflect.InvocationTargetException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Observes the process lifecycle, registered in commonInit, so that foreground and background
 * transitions reach the placement manager and can trigger a return-from-background interstitial.
 */
class WildlifeAdsManager : IWildlifeAdsManager, DefaultLifecycleObserver {

    /**
     * Null until a config resolves. It is volatile because it can be written from a background
     * coroutine (the callback form of initialize runs on asyncScope) and read on the main thread
     * by lifecycle callbacks and show paths.
     */
    @Volatile
    var adsConfig: WildAdsConfig? = null
        private set
    /**
     * Stored only after the player id passes validation in initialize. While it is null,
     * full-screen shows skip the delegate veto and present directly.
     */
    private var adsDelegate: IAdsDelegate? = null
    /**
     * commonInit hands this instance to analytics, the placement manager, the config controller
     * and mediation. This class does not pass on a later reassignment.
     */
    override var metadata: IWildAdsMetadata = WildAdsMetadata()
    /**
     * Set to true only after mediation initializes successfully. It gates onStart/onStop, the
     * config refresh calls, the rewarded button checks and the readiness queries.
     */
    @Volatile
    internal var initialized = false
        private set
    /**
     * Guards against overlapping initialize calls. A second call made while one is running returns
     * at once without waiting, and the flag is cleared in a finally block.
     */
    internal val isInitializing = AtomicBoolean(false)
    /**
     * The activity given to the constructor. DateChecker, ConsentManager and the debug view use
     * it.
     */
    private val activity: Activity
    /**
     * Maps a placement id to the opportunity id created by reportRewardedButtonAnalytics. The next
     * rewarded show of that placement removes and reuses it, so the button view and the ad view
     * share one id. A second report for the same placement overwrites the first.
     */
    private val pendingRewardedButtonOpportunityIds = ConcurrentHashMap<String, UUID>()

    /**
     * Main-dispatcher scope for lifecycle registration, ad presentation and mediation config
     * updates. Its SupervisorJob keeps one failed child from cancelling the others.
     */
    private val uiScope: CoroutineScope
    /**
     * Default-dispatcher scope. The callback form of initialize runs here, and the config
     * controller and mediation also receive it.
     */
    private val asyncScope: CoroutineScope
    private val lifecycleOwner: LifecycleOwner
    private val adsAnalytics: IAnalyticsReporter

    internal val memoryMonitor: IMemoryMonitor
    /**
     * Assigned in commonInit, which both constructors call as their last step, so it is set before
     * any public method can run.
     */
    internal lateinit var configController: AdsConfigController
        private set
    internal val bidFloorCalculator: IBidFloorCalculator
    internal val placementManager: IPlacementManager
    internal val mediation: IMediationController

    @Throws(
        IllegalAccessException::class,
        InstantiationException::class,
        NoSuchMethodException::class,
        InvocationTargetException::class
    )
    /**
     * Builds every collaborator from the activity. The one platform wrapper is shared by
     * analytics, the placement manager, the configuration manager and mediation.
     */
    constructor(activity: Activity) {
        val wrapper = PlatformWrapperBuilder.build(activity)
        this.activity = activity
        val context: Context = activity
        memoryMonitor = MemoryMonitor(context)
        uiScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
        asyncScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        // ProcessLifecycleOwner reports app-wide foreground and background, not the lifecycle of a
        // single activity. onStart therefore means the whole app came back to the foreground.
        lifecycleOwner = ProcessLifecycleOwner.get()
        adsAnalytics = AnalyticsReporter(
            wrapper,
            memoryMonitor
        )
        bidFloorCalculator = BidFloorCalculator(
            SharedPreferencesEcpmUserFloorStore(context),
            SharedPreferencesLastSessionEcpmStore(context)
        )
        placementManager = PlacementManager(context, memoryMonitor, wrapper)
        val manager: IConfigurationManager =
            SdkSubsystems.wrap(ConfigurationManager(context, wrapper))
        mediation =
            SdkSubsystems.wrap(
                MediationController(
                    wrapper,
                    adsAnalytics,
                    activity,
                    memoryMonitor,
                    bidFloorCalculator,
                    uiScope,
                    asyncScope,
                    lifecycleOwner
                )
            )

        // Must come after every field above is assigned, because commonInit uses analytics, the
        // placement manager, mediation and both scopes.
        commonInit(manager)
    }

    /**
     * Accepts every collaborator ready-made instead of building them, then finishes with the same
     * commonInit as the public constructor.
     */
    internal constructor(
        activity: Activity,
        memoryMonitor: IMemoryMonitor,
        placementManager: IPlacementManager,
        configurationManager: IConfigurationManager,
        adsAnalytics: IAnalyticsReporter,
        bidFloorCalculator: IBidFloorCalculator,
        uiScope: CoroutineScope,
        asyncScope: CoroutineScope,
        lifecycleOwner: LifecycleOwner,
        mediation: IMediationController
    ) {
        this.activity = activity
        this.memoryMonitor = memoryMonitor
        this.placementManager = placementManager
        this.adsAnalytics = adsAnalytics
        this.bidFloorCalculator = bidFloorCalculator
        this.uiScope = uiScope
        this.asyncScope = asyncScope
        this.lifecycleOwner = lifecycleOwner
        this.mediation = mediation
        commonInit(configurationManager)
    }

    /**
     * Returns the constructor's activity, not the one passed to initialize.
     */
    internal fun currentDebugActivity(): Activity = activity

    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
    }

    /**
     * Creates the config controller around the given configuration manager, wires config recovery
     * to the in-place apply path, shares metadata, and initializes the date and consent helpers.
     * It then queues the lifecycle registration.
     */
    private fun commonInit(configurationManager: IConfigurationManager) {
        configController = AdsConfigController(
            configurationManager,
            adsAnalytics,
            asyncScope
        )
        // Apply a recovered config when it differs from the running one.
        configController.setOnConfigRecovered { fresh ->
            if (fresh != adsConfig) {
                applyConfigInPlace(fresh)
            }
        }
        // All four components receive the same metadata object.
        adsAnalytics.setMetadata(metadata)
        placementManager.setMetadata(metadata)
        configController.setMetadata(metadata)
        mediation.setMetadata(metadata)
        DateChecker.initialize(activity)
        ConsentManager.initialize(activity)
        // Lifecycle observers must be added on the main thread.
        uiScope.launch {
            // Registration happens asynchronously on the main dispatcher, so lifecycle callbacks
            // can arrive only after this coroutine runs.
            lifecycleOwner.lifecycle.addObserver(this@WildlifeAdsManager)
        }
    }

    /**
     * Ignored until initialized. The placement manager is told first, then a background
     * interstitial may be shown, and then the controller may try to recover a config.
     */
    override fun onStart(owner: LifecycleOwner) {
        if (!initialized) return
        placementManager.onStart(owner)
        tryShowInterstitialFromBackground()
        configController.maybeRecover()
    }

    override fun onStop(owner: LifecycleOwner) {
        // Forwarded only after initialization, as onStart is.
        if (!initialized) return
        placementManager.onStop(owner)
    }

    /**
     * Runs the suspend initialize on asyncScope and calls completion afterwards on that scope's
     * thread. Completion runs whether initialization succeeded, failed, or returned early because
     * the SDK was already initialized or initializing.
     */
    override fun initialize(
        projectId: String,
        environment: String,
        playerId: String,
        activity: Activity,
        delegate: IAdsDelegate?,
        completion: () -> Unit
    ) {
        asyncScope.launch {
            initialize(projectId, environment, playerId, activity, delegate)
            completion()
        }
    }

    suspend fun initialize(
        projectId: String,
        environment: String,
        playerId: String,
        activity: Activity,
        delegate: IAdsDelegate?,
        overrideConfig: WildAdsConfig? = null
    ) {
        // The cheap check comes first; the compareAndSet then lets exactly one concurrent caller
        // proceed.
        if (initialized) return
        if (!isInitializing.compareAndSet(false, true)) return
        try {
            adsAnalytics.initializationStart()
            val startTimestamp = System.currentTimeMillis()

            // playerId must parse as a UUID. For example, "abc" fails here: analytics records a
            // failure with 0 attempts and INVALID_PLAYER_ID, the exception goes to safeFatalError,
            // and neither the delegate nor the config is touched.
            try {
                UUID.fromString(playerId)
            } catch (e: Exception) {
                adsAnalytics.initializationFail(
                    startTimestamp, 0,
                    AdError.FailedToInitializeSDK(e.message ?: "invalid playerId"),
                    SdkInitFailureReason.INVALID_PLAYER_ID
                )
                FirebaseCrashlytics.getInstance().safeFatalError(e)
                return
            }

            // The delegate is stored before config resolution, so it stays set even if resolution
            // or mediation init later fails.
            adsDelegate = delegate
            configController.initialize(projectId, environment, playerId)

            // The lambda reports initializationFail with the error and attempt count whenever the
            // controller invokes it. That report is separate from the one the Failed branch makes
            // below.
            when (val resolution = configController.resolveInitialConfig(playerId, overrideConfig) { error, attempts ->
                adsAnalytics.initializationFail(
                    startTimestamp, attempts,
                    AdError.FailedToInitializeSDK(error.message ?: "empty error message")
                )
            }) {
                is AdsConfigController.InitResolution.Resolved -> {
                    // adsConfig is assigned before mediation starts. If mediation init throws,
                    // adsConfig stays non-null while initialized stays false.
                    adsConfig = resolution.config
                    // Log level, memory monitor, placement manager, analytics and bid floors get
                    // the config synchronously before mediation sees it.
                    applyConfigToLightweightComponents(adsConfig!!)
                    try {
                        // A throw here ends initialization with MEDIATION_INIT_FAILED and 0
                        // attempts, and initialized stays false.
                        mediation.initialize(adsConfig!!, adsDelegate)
                    } catch (e: Exception) {
                        adsAnalytics.initializationFail(
                            startTimestamp, 0,
                            AdError.FailedToInitializeSDK(
                                e.message
                                    ?: "mediation init failed"
                            ), SdkInitFailureReason.MEDIATION_INIT_FAILED
                        )
                        WildLogger.log("SDK initialization failed (mediation): ${e.message}", LogLevel.ERROR)
                        return
                    }
                    // initialized becomes true only after mediation accepted the config. Success
                    // is reported from the same start timestamp used by the failure paths.
                    initialized = true
                    adsAnalytics.initializationSuccess(startTimestamp)
                    // A failure showing the debug panels must not fail initialization.
                    runCatching {
                        LoadMonitorPanel.showIfEnabled(this)
                        DebugFloatingOverlay.showIfEnabled(this)
                    }
                }

                is AdsConfigController.InitResolution.Failed -> {
                    // Reports the controller's attempt count, error message and reason, then logs
                    // the reason's value alongside the message.
                    adsAnalytics.initializationFail(
                        startTimestamp, resolution.attempts, AdError.FailedToInitializeSDK(resolution.errorMessage),
                        resolution.reason
                    )
                    WildLogger.log(
                        "SDK initialization failed (${resolution.reason.value}): ${resolution.errorMessage}",
                        LogLevel.ERROR
                    )
                }
            }
        } finally {
            // Runs on every exit, including the early returns, so a later initialize call can
            // retry after a failure.
            isInitializing.set(false)
        }
    }

    /**
     * An id that does not parse as a UUID is passed to safeFatalError and dropped. A valid id
     * always reaches the config controller, but a refresh is requested only once initialized.
     */
    override fun updatePlayerId(playerUserId: String) {
        try {
            UUID.fromString(playerUserId)
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().safeFatalError(e)
            return
        }
        configController.updatePlayerId(playerUserId)
        if (!initialized) {
            return
        }
        configController.refreshForPlayerChange()
    }

    /**
     * The params are always recorded. A refresh runs only when initialized and when the controller
     * reports that the stored params actually changed.
     */
    override fun setConfigParams(params: Map<String, String>) {
        val changed = configController.setConfigParams(params)
        if (!initialized) {
            return
        }
        if (changed) {
            configController.refreshForParamsChange()
        }
    }

    override fun removeConfigParams(keys: Set<String>) {
        // Mirrors setConfigParams: the keys are removed in any state, and a refresh runs only
        // after initialization when something changed.
        val changed = configController.removeConfigParams(keys)
        if (!initialized) {
            return
        }
        if (changed) {
            configController.refreshForParamsChange()
        }
    }

    override fun removeCustomEventParams(keys: Set<String>) {
        adsAnalytics.removeCustomEventParams(keys)
    }

    /**
     * Analytics always hears the requested consent and whether ConsentManager changed it.
     * Mediation is notified only when the stored value was updated.
     */
    override fun setUserConsent(hasConsent: Boolean) {
        val updated = ConsentManager.setUserConsent(hasConsent)
        adsAnalytics.userConsentUpdate(hasConsent, updated)
        if (updated) {
            mediation.onConsentChanged()
        }
    }

    /**
     * A null error from canShowPlacement means the placement may show, so this returns true
     * exactly when no blocking error exists.
     */
    override fun evaluateShowRewardedButtonOpportunity(placementId: String): Boolean {
        if (!initialized) return false
        return placementManager.canShowPlacement(placementId, AdType.REWARDED) == null
    }

    /**
     * Each call creates a new opportunity id and always reports the view opportunity. Before
     * initialization it reports ConfigNotReady; a blocked placement reports its error. Only an
     * eligible placement reports start and stores the id for the next rewarded show.
     */
    override fun reportRewardedButtonAnalytics(placementId: String) {
        val opportunityId = UUID.randomUUID()
        adsAnalytics.rewardedButtonViewOpportunity(placementId, opportunityId)
        if (!initialized) {
            adsAnalytics.rewardedButtonViewFail(placementId, opportunityId, AdError.ConfigNotReady())
            return
        }
        val error = placementManager.canShowPlacement(placementId, AdType.REWARDED)
        if (error != null) {
            adsAnalytics.rewardedButtonViewFail(placementId, opportunityId, error)
            return
        }
        adsAnalytics.rewardedButtonViewStart(placementId, opportunityId)
        pendingRewardedButtonOpportunityIds[placementId] = opportunityId
    }

    /**
     * False before initialization; afterwards mediation decides.
     */
    override fun isRewardedAdReady(placementId: String): Boolean {
        if (!initialized) return false
        return mediation.isRewardedAdReady(placementId)
    }

    override fun isInterstitialAdReady(): Boolean {
        if (!initialized) return false
        return mediation.isInterstitialAdReady()
    }

    @Deprecated(
        "Per-ad-unit APIs are being retired; the SDK manages the ad-unit waterfall itself. Use the ad-type APIs (isRewardedAdReady/isInterstitialAdReady) instead."
    )
    /**
     * Unlike isRewardedAdReady, this deprecated check and the ones below are not gated on
     * initialized and go straight to mediation.
     */
    override fun isRewardedAdUnitLoaded(adUnitId: String): Boolean {
        return mediation.isRewardedAdUnitLoaded(adUnitId)
    }

    @Deprecated(
        "Per-ad-unit APIs are being retired; the SDK manages the ad-unit waterfall itself. Use the ad-type APIs (isRewardedAdReady/isInterstitialAdReady) instead."
    )
    override fun isInterstitialAdUnitLoaded(adUnitId: String): Boolean {
        return mediation.isInterstitialAdUnitLoaded(adUnitId)
    }

    @Deprecated(
        "Per-ad-unit APIs are being retired; the SDK manages the ad-unit waterfall itself. Explicit loading conflicts with the bid-floor bootstrap and is a no-op on MAX unless maxConfig.disableExplicitAdUnitLoad is served false. Rely on autoCacheAds instead."
    )
    /**
     * Mediation may throw the declared AdError types, and they propagate to the caller unchanged.
     */
    @Throws(AdError.IncompatibleConfig::class, AdError.MediationNotInitialized::class)
    override fun loadRewardedAd(adUnitId: String) {
        mediation.loadRewardedAdUnit(adUnitId)
    }

    @Deprecated(
        "Per-ad-unit APIs are being retired; the SDK manages the ad-unit waterfall itself. Explicit loading conflicts with the bid-floor bootstrap and is a no-op on MAX unless maxConfig.disableExplicitAdUnitLoad is served false. Rely on autoCacheAds instead."
    )
    @Throws(AdError.IncompatibleConfig::class, AdError.MediationNotInitialized::class)
    override fun loadInterstitialAd(adUnitId: String) {
        mediation.loadInterstitialAdUnit(adUnitId)
    }

    /**
     * Forwarded to mediation without an initialization check.
     */
    override fun trackAppEvent(eventName: String, params: Map<String, String>) {
        mediation.trackAppEvent(eventName, params)
    }

    /**
     * Wraps onAdClosed so the caller's callback runs first, followed by adClosed, which updates
     * this placement's impression count and close state.
     */
    override fun showRewardedAd(
        placementId: String,
        opportunityId: UUID?,
        onAdRewarded: ((AdOpportunityData) -> Unit)?,
        onAdClosed: ((AdOpportunityData) -> Unit)?,
        onAdDisplayed: ((AdOpportunityData, AdError?) -> Unit)?,
        customParams: Map<String, String>,
        onAdCompleted: ((AdOpportunityData, AdError?) -> Unit)?
    ) {
        showFullScreenAd(
            placementId,
            AdType.REWARDED,
            opportunityId,
            onAdRewarded,
            { adInfo ->
                onAdClosed?.invoke(adInfo)
                adClosed(adInfo, placementId)
            },
            onAdDisplayed,
            onAdCompleted,
            customParams
        )
    }

    /**
     * Same flow as showRewardedAd but without a reward callback. Closing also goes through
     * adClosed.
     */
    override fun showInterstitialAd(
        placementId: String,
        opportunityId: UUID?,
        onAdClosed: ((AdOpportunityData) -> Unit)?,
        onAdDisplayed: ((AdOpportunityData, AdError?) -> Unit)?,
        customParams: Map<String, String>,
        onAdCompleted: ((AdOpportunityData, AdError?) -> Unit)?
    ) {
        showFullScreenAd(
            placementId,
            AdType.INTERSTITIAL,
            opportunityId,
            null,
            { adInfo ->
                onAdClosed?.invoke(adInfo)
                adClosed(adInfo, placementId)
            },
            onAdDisplayed,
            onAdCompleted,
            customParams
        )
    }

    override fun setCustomEventParams(params: Map<String, String>) {
        adsAnalytics.setCustomEventParams(params)
    }

    override fun clearCustomEventParams() {
        adsAnalytics.clearCustomEventParams()
    }

    override fun setExcludedEventParams(keys: Set<String>) {
        adsAnalytics.setExcludedEventParams(keys)
    }

    override fun clearExcludedEventParams() {
        adsAnalytics.clearExcludedEventParams()
    }

    /**
     * Reports the view opportunity, checks placement eligibility, lets the delegate veto, and then
     * asks mediation to present. onAdCompleted fires once per show: with the error on any display
     * failure, or with null after the ad closes.
     */
    private fun showFullScreenAd(
        placementId: String,
        placementAdType: AdType,
        opportunityId: UUID?,
        onAdRewarded: ((AdOpportunityData) -> Unit)?,
        onAdClosed: ((AdOpportunityData) -> Unit)?,
        onAdDisplayed: ((AdOpportunityData, AdError?) -> Unit)?,
        onAdCompleted: ((AdOpportunityData, AdError?) -> Unit)?,
        customParams: Map<String, String> = emptyMap()
    ) {
        // Only rewarded shows consume a pending button id. It is removed even when the caller
        // supplies its own opportunityId.
        val buttonOpportunityId = if (placementAdType == AdType.REWARDED) {
            pendingRewardedButtonOpportunityIds.remove(placementId)
        } else {
            null
        }
        // Precedence is caller id, then pending button id, then a random UUID. For example, a
        // report for "shop" stores id A; showRewardedAd("shop", null, ...) then uses A, and the
        // next show of "shop" draws a fresh id.
        val opportunityIdFinal = opportunityId ?: buttonOpportunityId ?: UUID.randomUUID()
        val params = AdOpportunityParams(
            placementId, placementAdType, opportunityIdFinal, mediation.getMediationId()
        ).apply {
            this.customParams = customParams
        }
        // Reported before the eligibility check, so every show attempt counts as an opportunity,
        // blocked ones included.
        adsAnalytics.viewOpportunity(params)

        // On error it reports the failure to analytics and the delegate, then calls onAdDisplayed
        // with the error, then onAdCompleted with the same error. On success only onAdDisplayed
        // runs, with a null error.
        val internalOnAdDisplayed: (AdError?, AdOpportunityParams) -> Unit = { error, params ->
            if (error != null) {
                adsAnalytics.viewOpportunityFail(error, params)
                adsDelegate?.adDisplayFailed(error, params.getAdOpportunityData())
            }
            onAdDisplayed?.invoke(params.getAdOpportunityData(), error)
            if (error != null) {
                onAdCompleted?.invoke(params.getAdOpportunityData(), error)
            }
        }

        // Mediation's close callback calls the wrapped onAdClosed (caller, then adClosed) and then
        // signals completion with a null error.
        val presentAd: () -> Unit = {
            mediation.showFullScreenAd(params, onAdRewarded, { opportunityData ->
                onAdClosed?.invoke(opportunityData)
                onAdCompleted?.invoke(opportunityData, null)
            }, internalOnAdDisplayed)
        }

        // An ineligible placement fails synchronously on the calling thread and never reaches the
        // delegate or mediation.
        val canShowError = placementManager.canShowPlacement(placementId, placementAdType)
        if (canShowError != null) {
            internalOnAdDisplayed(canShowError, params)
            return
        }

        // The delegate is read once, so a later change to adsDelegate does not affect this
        // attempt.
        val delegate = adsDelegate
        if (delegate == null) {
            // Presentation always happens on uiScope's main dispatcher, even with no delegate.
            uiScope.launch {
                presentAd()
            }
            return
        }
        // The delegate may block the display before the ad is presented.
        uiScope.launch {
            // The delegate is consulted on the main dispatcher; a non-null error blocks the show
            // and goes through the same failure path as an ineligible placement.
            val blockError = delegate.evaluateDisplayAttempt(placementAdType, placementId)
            if (blockError != null) {
                internalOnAdDisplayed(blockError, params)
            } else {
                presentAd()
            }
        }
    }

    override fun showBanner(position: BannerAutoPosition) {
        // Banner calls are forwarded to mediation without an initialization check.
        mediation.showBanner(position)
    }

    override fun hideBanner() {
        mediation.hideBanner()
    }

    override fun destroyBanner() {
        mediation.destroyBanner()
    }

    override fun isMaxImpressionsPerDayEnabled(placementId: String, adType: AdType): Boolean {
        // An unknown placement state yields false.
        return getPlacementState(placementId, adType)?.maxImpressionsPerDayEnabled ?: false
    }

    override fun getMaxViews(placementId: String, adType: AdType): Int {
        return getPlacementState(placementId, adType)?.maxImpressionsPerDay ?: 0
    }

    override fun getRemainingViews(placementId: String, adType: AdType): Int {
        // An unknown placement gives 0. Otherwise the result is the daily cap minus today's count;
        // for example, a cap of 5 with 3 shown gives 2.
        val state = getPlacementState(placementId, adType) ?: return 0
        return state.maxImpressionsPerDay - state.dailyImpressionCount
    }

    override fun getSecondsToResetImpressionCount(placementId: String): Int {
        // Returns the placement manager's daily reset countdown.
        return placementManager.secondsToResetDailyImpressionCount()
    }

    internal fun getPlacementState(placementId: String, adType: AdType): PlacementState? {
        return placementManager.getPlacementState(placementId, adType)
    }

    /**
     * Applies a new config in place, unless it changes the mediation or its key.
     */
    fun updateConfig(newConfig: WildAdsConfig) {
        // Not gated on initialized. Before any config exists the check inside applyConfigInPlace
        // has nothing to compare against, so the new config is applied in full.
        applyConfigInPlace(newConfig)
    }

    override fun showDebugView() {
        DebugActivity.showDebugOverlay(activity, this)
    }

    /**
     * Counts the impression first and then records the close, both under the placement id used for
     * the show.
     */
    internal fun adClosed(data: AdOpportunityData, placementId: String) {
        placementManager.incrementImpressionCount(placementId)
        placementManager.adClosed(placementId, data.placementAdType)
    }

    /**
     * Runs synchronously on the caller's thread. The log level is set first so later component
     * logs use the new level.
     */
    private fun applyConfigToLightweightComponents(newConfig: WildAdsConfig) {
        WildLogger.setLogLevel(newConfig.logLevel)
        memoryMonitor.onConfigurationChanged(newConfig)
        placementManager.onConfigurationChanged(newConfig)
        adsAnalytics.onConfigurationChanged(newConfig)
        bidFloorCalculator.onConfigurationChanged(newConfig)
    }

    private fun applyConfigToComponents(newConfig: WildAdsConfig) {
        applyConfigToLightweightComponents(newConfig)
        uiScope.launch {
            // Mediation gets the config later, on the main dispatcher, after the lightweight
            // components have already switched.
            mediation.onConfigurationChanged(newConfig)
        }
    }

    /**
     * Shared by updateConfig and config recovery. With no running config any new config is
     * accepted; otherwise a config that changes mediation or its key is refused and analytics
     * reports it as invalid.
     */
    private fun applyConfigInPlace(newConfig: WildAdsConfig) {
        val current = adsConfig
        // Changing the mediation or its key at runtime is not supported, so the
        // running config is left untouched.
        if (current != null && !isMediationApplicable(current, newConfig)) {
            WildLogger.log(
                "Ignoring config: runtime mediation/key change is not supported " +
                    "(${current.mediation}/${mediationKey(current)} -> " +
                    "${newConfig.mediation}/${mediationKey(newConfig)})",
                LogLevel.ERROR
            )
            // The arguments are the running mediation, the changed field, the new mediation and a
            // fixed message. For example, MAX key k1 to MAX key k2 reports "mediation_key", and
            // MAX to LEVEL_PLAY reports "mediation".
            adsAnalytics.configInvalid(
                current.mediation.toString(),
                // Names which of the two values changed.
                if (current.mediation != newConfig.mediation) "mediation" else "mediation_key",
                newConfig.mediation.toString(),
                "runtime mediation/key change is not supported; kept the running mediation"
            )
            return
        }
        // adsConfig is replaced before the components are updated, so readers may see the new
        // config while mediation still runs the old one.
        adsConfig = newConfig
        applyConfigToComponents(newConfig)
    }

    /** True when both configs use the same mediation and the same key. */
    private fun isMediationApplicable(current: WildAdsConfig, next: WildAdsConfig): Boolean {
        // Null keys compare equal, so two configs of the same mediation that both lack its
        // sub-config count as matching.
        return current.mediation == next.mediation &&
            mediationKey(current) == mediationKey(next)
    }

    /** Extracts the primary credential of the active mediation (SDK key / app key). */
    private fun mediationKey(config: WildAdsConfig): String? {
        // Any mediation other than the three listed yields null.
        return when (config.mediation) {
            MediationId.MAX -> config.maxConfig?.sdkKey
            MediationId.LEVEL_PLAY -> config.levelPlayConfig?.appKey
            MediationId.X3M -> config.x3mConfig?.appKey
            else -> null
        }
    }

    /**
     * Shows the first interstitial placement whose triggerWhenBackFromBackground is exactly true;
     * null or false entries are skipped. The map's iteration order decides which placement is
     * first. It does nothing without a config or a matching placement, or while a full-screen ad
     * is already showing.
     */
    internal fun tryShowInterstitialFromBackground() {
        val currentConfig = adsConfig ?: return
        val hit = currentConfig.interstitialPlacementConfigs.entries
            .firstOrNull { it.value.triggerWhenBackFromBackground == true }
        val placementId = hit?.key ?: return
        if (mediation.isShowingFullScreenAd()) return
        // Passes no opportunity id and no close callback. Display errors are only logged as a
        // warning.
        showInterstitialAd(placementId, null, null, { _, error ->
            if (error != null) WildLogger.log("Failed to show automatic background ad", LogLevel.WARNING)
        })
    }

    @Deprecated(
        "Per-ad-unit APIs are being retired; the SDK already picks the highest-revenue ready ad unit when you show. Reading this list also reports a cache-miss and asks the cache to load, so polling it perturbs the load sequence. Use isRewardedAdReady/isInterstitialAdReady for readiness instead."
    )
    /**
     * This deprecated list and the three below forward to mediation without an initialization
     * check.
     */
    override fun getPrioritizedRewardedAds(): List<WildAdInfo> = mediation.getPrioritizedRewardedAds()

    @Deprecated(
        "Per-ad-unit APIs are being retired; the SDK already picks the highest-revenue ready ad unit when you show. Reading this list also reports a cache-miss and asks the cache to load, so polling it perturbs the load sequence. Use isRewardedAdReady/isInterstitialAdReady for readiness instead."
    )
    override fun getPrioritizedInterstitialAds(): List<WildAdInfo> = mediation.getPrioritizedInterstitialAds()

    @Deprecated(
        "Per-ad-unit APIs are being retired; the SDK manages the ad-unit waterfall itself. Use the ad-type APIs (isRewardedAdReady/isInterstitialAdReady) instead."
    )
    override fun getInterstitialAdUnitIds(): List<String> = mediation.getInterstitialAdUnitIds()

    @Deprecated(
        "Per-ad-unit APIs are being retired; the SDK manages the ad-unit waterfall itself. Use the ad-type APIs (isRewardedAdReady/isInterstitialAdReady) instead."
    )
    override fun getRewardedAdUnitIds(): List<String> = mediation.getRewardedAdUnitIds()
}
