/*
 * Manages one banner placement: it asks an ad provider service for a waterfall result, turns a
 * successful result into a BannerAd bound to an embeddable view, and reports failures to the
 * listener. Loads are started manually through load, by the retry timer after a no fill or failed
 * request, or by the autoload timer. Each one passes through the BannerStateMachine via
 * handleEvent before it takes effect. A coroutine scope on the main dispatcher runs the load jobs
 * and the app visibility collection, and destroy cancels it. A new fill may be held back until the
 * autorefresh timer fires, so an existing banner keeps showing until its refresh interval ends.
 * The companion create call checks initialization, picks a local or remote waterfall loader, and
 * wires every dependency.
 */
package com.drabenex.xmediator.core.api

import android.app.Activity
import android.content.Context
import android.view.View
import com.drabenex.xmediator.core.api.entities.CustomProperties
import com.drabenex.xmediator.core.api.entities.LoadError
import com.drabenex.xmediator.core.api.entities.LoadResult
import com.drabenex.xmediator.core.api.entities.ShowError
import com.drabenex.xmediator.core.api.listeners.LoadListener
import com.drabenex.xmediator.core.api.listeners.ShowListener
import com.drabenex.xmediator.core.domain.banner.BannerAdapter
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.waterfall.entities.request.AdType
import com.drabenex.xmediator.core.utils.XMediatorToggles
import com.drabenex.xmediator.core.utils.getNetworkName
import com.drabenex.xmediator.core.utils.short_
import com.drabenex.xmediator.core.utils.logging.AdTypeLogger
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.Level
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.weldedor.android.xmediator.core.banner.BannerAd
import com.weldedor.android.xmediator.core.debuggingsuite.eventviewer.domain.ViewerEvent
import com.weldedor.android.xmediator.core.internal.AdLifecycleFactory
import com.weldedor.android.xmediator.core.internal.AdMetricsTracker
import com.weldedor.android.xmediator.core.internal.AdNotifierData
import com.weldedor.android.xmediator.core.internal.AdNotifierProvider
import com.weldedor.android.xmediator.core.internal.AdProviderService
import com.weldedor.android.xmediator.core.internal.AdRequest
import com.weldedor.android.xmediator.core.internal.AdaptiveSizeCalculator
import com.weldedor.android.xmediator.core.internal.AdmobV2AdaptiveSizeCalculator
import com.weldedor.android.xmediator.core.internal.AppVisibilityState
import com.weldedor.android.xmediator.core.internal.AutoRefreshTime
import com.weldedor.android.xmediator.core.internal.BannerEvent
import com.weldedor.android.xmediator.core.internal.BannerLifecycleHandler
import com.weldedor.android.xmediator.core.internal.BannerStateMachine
import com.weldedor.android.xmediator.core.internal.BannerViewInflater
import com.weldedor.android.xmediator.core.internal.CoroutineDispatchers
import com.weldedor.android.xmediator.core.internal.DefaultAdaptiveSizeCalculator
import com.weldedor.android.xmediator.core.internal.DefaultImpressionTrackerFactory
import com.weldedor.android.xmediator.core.internal.DelegatedAdaptiveSizeCalculator
import com.weldedor.android.xmediator.core.internal.DisabledAdaptiveSizeCalculator
import com.weldedor.android.xmediator.core.internal.EmbeddableInflater
import com.weldedor.android.xmediator.core.internal.ExpirationService
import com.weldedor.android.xmediator.core.internal.ImpressionTrackerFactory
import com.weldedor.android.xmediator.core.internal.InitializationChecker
import com.weldedor.android.xmediator.core.internal.InternalLoadResultFactory
import com.weldedor.android.xmediator.core.internal.LoadPerceivedStopWatch
import com.weldedor.android.xmediator.core.internal.LoadResultData
import com.weldedor.android.xmediator.core.internal.LoadedAd
import com.weldedor.android.xmediator.core.internal.LocalAdProviderService
import com.weldedor.android.xmediator.core.internal.LocalWaterfallValidator
import com.weldedor.android.xmediator.core.internal.Modules
import com.weldedor.android.xmediator.core.internal.NotifierEvent
import com.weldedor.android.xmediator.core.internal.NotifierService
import com.weldedor.android.xmediator.core.internal.PlacementSize
import com.weldedor.android.xmediator.core.internal.RefreshTimer
import com.weldedor.android.xmediator.core.internal.RemoteAdProviderService
import com.weldedor.android.xmediator.core.internal.RemoteWaterfallLoader
import com.weldedor.android.xmediator.core.internal.RetryLoadConfiguration
import com.weldedor.android.xmediator.core.internal.RetryLoadDefaults
import com.weldedor.android.xmediator.core.internal.RetryTimer
import com.weldedor.android.xmediator.core.internal.StateMachine
import com.weldedor.android.xmediator.core.internal.ViewabilityConfigurationService
import com.weldedor.android.xmediator.core.internal.Viewable
import com.weldedor.android.xmediator.core.internal.WaterfallError
import com.weldedor.android.xmediator.core.internal.banner
import com.weldedor.android.xmediator.core.internal.toLoadResult
import java.util.UUID
import kotlin.math.min
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

/**
 * A banner placement, which is a collection of banner networks.
 *
 * Use [listener] to get notified for banner status updates. Then call [load] to start loading banners.
 */
class Banner internal constructor(
    val placementId: String,
    internal val uuid: String,
    private val embeddable: EmbeddableInflater,
    private val autoRefreshTime: AutoRefreshTime,
    private val bannerLifecycleHandler: BannerLifecycleHandler,
    private val coroutineDispatchers: CoroutineDispatchers,
    private val retryLoadConfiguration: RetryLoadConfiguration,
    private val appVisibilityState: AppVisibilityState = AppVisibilityState(),
    private val adNotifierProvider: AdNotifierProvider,
    private val adTypeLogger: AdTypeLogger,
    private val autoRefreshTimerFactory: RefreshTimerFactory = DefaultRefreshTimerFactory(),
    private val autoLoadTimerFactory: RefreshTimerFactory = DefaultRefreshTimerFactory(),
    private val impressionTrackerFactory: ImpressionTrackerFactory = DefaultImpressionTrackerFactory(),
    private val notifierService: NotifierService,
    private val loadPerceivedStopWatch: LoadPerceivedStopWatch = LoadPerceivedStopWatch(),
    private val adLifecycleFactory: AdLifecycleFactory,
    private val adProviderService: AdProviderService,
    private val internalLoadResultFactory: InternalLoadResultFactory,
    private val viewabilityConfigurationService: ViewabilityConfigurationService,
    private val expirationService: ExpirationService,
) {
    /**
     * A no-op handler, so exceptions thrown inside coroutines launched on this scope, the retry
     * timer or the refresh timers are dropped and not rethrown.
     */
    private val exceptionHandler = CoroutineExceptionHandler { _, _ -> }
    /**
     * The lambda handed to the state machine calls notifyAlreadyUsed, which logs a warning and
     * reports LoadError.AlreadyUsed to the listener.
     */
    private val stateMachine = BannerStateMachine { notifyAlreadyUsed() }
    /**
     * SupervisorJob keeps one failed child, such as a load job, from cancelling the rest of the
     * scope. The main dispatcher means load results and listener callbacks run on the main thread.
     */
    private val scope: CoroutineScope =
        CoroutineScope(SupervisorJob() + coroutineDispatchers.main + exceptionHandler)
    /**
     * The coroutine of the latest load. internalLoad cancels it before starting another, so only
     * the newest request delivers a result.
     */
    private var loadJob: Job? = null
    /**
     * The custom properties of the last load, without the ad space entry. Retry and autoload
     * reloads reuse them.
     */
    private var customProperties: CustomProperties = CustomProperties()

    /**
     * The listener that will broadcast low level callbacks.
     */
    var listener: Listener? = null

    /**
     * Created in setupAutoRefresh after each shown fill. While it has not fired, onFillReceived
     * holds back any new fill.
     */
    internal var autoRefreshTimer: RefreshTimer? = null
    /**
     * Starts the next background load once the autoload interval elapses. internalLoad stops it at
     * the start of every accepted load.
     */
    internal var autoLoadTimer: RefreshTimer? = null

    /**
     * Ad space sent with each load as the `app_ad_space` custom property.
     * Default: null
     */
    var adSpace: String? = null
        set(value) {
            // The new value is saved for later loads and also sent to the current banner ad right
            // away. A null value is forwarded as null.
            field = value
            bannerAd?.setAdSpace(value)
        }

    /**
     * The current state of this [Banner]'s state machine.
     */
    internal val currentState: StateMachine.State<BannerEvent>
        get() = stateMachine.machine.currentState

    /**
     * The delay for the next retry. Null means the next retry uses initialDelay. Retries grow it,
     * and any load that is not a retry clears it.
     */
    private var retryDelayOverride: Int? = null

    /**
     * The View that should be rendered to show the Banner.
     */
    val view: View
        get() =
            embeddable.view
                ?: error("Failed to get Banner view. Banner is already destroyed.")

    /**
     * The ad now being displayed. recreateBannerAd replaces it and destroy sets it to null.
     */
    internal var bannerAd: BannerAd? = null
    /**
     * The retry timer shares the banner scope's context, so cancelling the scope in destroy also
     * affects it. It is paused and resumed from the app visibility flow.
     */
    private val retryTimer = RetryTimer(SupervisorJob() + scope.coroutineContext + exceptionHandler, "Retry", uuid)

    /**
     * Work set aside by runAutorefreshWhenVisible while the banner is paused. resume runs it once.
     */
    private var pendingResumeAction: (() -> Unit)? = null
    private var isResumed: Boolean = false

    /**
     * Collection of app visibility starts first, so the retry timer reacts to visibility before
     * any load. The lifecycle handler attaches asynchronously on the main dispatcher, and a
     * Created event then goes to the event viewer.
     */
    init {
        setRetryTimerBehaviourForAppVisibility()
        adTypeLogger.log(Level.INFO) { creationMessage(this) }
        scope.launch {
            bannerLifecycleHandler.attach(this@Banner)
        }
        notifierService.publish(
            notifierService.eventViewer,
            null,
            ViewerEvent.Type.Created,
            notifierService.payloadFactory.build(),
        )
    }

    /**
     * Read again on every access, so it always reflects whatever the inflater is currently
     * showing.
     */
    internal val viewable: Viewable
        get() = embeddable.viewable()

    /**
     * Only the ExponentialBackoff configuration schedules anything. When retries are disabled, a
     * failed load is simply reported and never retried.
     */
    private fun scheduleRetry() {
        if (retryLoadConfiguration is RetryLoadConfiguration.ExponentialBackoff) {
            val delay = retryDelayOverride ?: retryLoadConfiguration.initialDelay
            retryTimer.start(delay) { retryLoad(delay) }
        }
    }

    /**
     * Works out the delay for the following retry as min(delay × multiplier, maxDelay). For
     * example, with initialDelay 2, multiplier 2.0 and maxDelay 10, the retries wait 2, 4, 8, 10,
     * 10 and so on. The cast always holds, because only scheduleRetry starts this timer and it
     * checks the type first.
     */
    private fun retryLoad(delay: Int) {
        val configuration = retryLoadConfiguration as RetryLoadConfiguration.ExponentialBackoff
        retryDelayOverride = min((delay * configuration.multiplier).toInt(), configuration.maxDelay)
        // retryFired = true keeps retryDelayOverride, so the backoff keeps growing across retries
        // in a row.
        internalLoad(retryFired = true, customProperties = customProperties, manual = false)
    }

    /**
     * Starts loading the banner. The outcome is reported to [listener].
     *
     * The call is skipped while the current banner ad is still waiting to finish its minimum duration.
     */
    @JvmOverloads
    fun load(customProperties: CustomProperties = CustomProperties()) {
        // When the minimum-duration toggle is on, a manual load is ignored while the shown ad is
        // still completing its minimum time. Nothing is reported to the listener in that case.
        if (XMediatorToggles.isBannerMinimumDurationEnabled &&
            bannerAd?.waitingToFinish() == true
        ) {
            XMediatorLogger.info(Category.banner) {
                skipLoadMessage()
            }
            return
        }
        // When this toggle is on, a manual load also ends the current autorefresh wait, so a fill
        // from this load is not held back by the running refresh cycle.
        if (XMediatorToggles.isBannerManualLoadForceAutorefreshEnabled) {
            runAutorefreshWhenVisible()
        }
        internalLoad(retryFired = false, customProperties = customProperties, manual = true)
    }

    /**
     * Calling this will destroy the Banner and it won't be valid anymore.
     */
    fun destroy() {
        // Teardown runs only when the state machine accepts Destroy. A rejected Destroy leaves the
        // timers, scope and ad untouched.
        adTypeLogger.log(Level.INFO) { destroyMessage() }
        handleEvent(BannerEvent.Destroy) {
            // Cancelling the scope also cancels any load job and the app visibility collection, so
            // no result can arrive after destroy.
            scope.cancel()
            embeddable.destroy()
            retryTimer.stop()
            autoRefreshTimer?.stop()
            autoLoadTimer?.stop()
            // Clears the active load registered with the notifier service, so this banner no
            // longer counts as loading.
            notifierService.setActiveLoad(null)
            bannerAd?.destroy()
            bannerAd = null
        }
    }

    /**
     * Whether the current banner ad is ready.
     */
    fun isReady(): Boolean = bannerAd?.isReady() ?: false

    /**
     * Runs [action] when the state machine accepts [event]; otherwise reports the rejected transition.
     */
    private inline fun handleEvent(event: BannerEvent, action: () -> Unit) {
        // This is inline, so a return inside an action leaves the calling function. When
        // bypassTransitions is set, the action runs without checking the state or changing it.
        val machine = stateMachine.machine
        if (machine.bypassTransitions) {
            action()
            return
        }
        // transition returns null when the current state does not allow the event. The state is
        // updated before the action runs, so code inside the action already sees the new state.
        val nextState = machine.currentState.transition(event)
        if (nextState != null) {
            machine.currentState = nextState
            action()
            return
        }
        // A rejected event only reaches onInvalidTransition, and the action is skipped.
        machine.onInvalidTransition(machine.currentState, event)
    }

    private fun notifyAlreadyUsed() {
        adTypeLogger.log(Level.WARN) { alreadyUsedMessage() }
        listener?.onFailedToLoad(LoadError.AlreadyUsed, null)
    }

    /**
     * Pausing freezes both refresh timers, so time spent hidden does not count toward autoload or
     * autorefresh. The retry timer is driven by app visibility instead.
     */
    internal fun pause() {
        adTypeLogger.log(Level.INFO) { hiddenMessage() }
        isResumed = false
        autoLoadTimer?.pause()
        autoRefreshTimer?.pause()
    }

    internal fun resume() {
        adTypeLogger.log(Level.INFO) { visibleMessage() }
        isResumed = true
        // The pending action runs before the timers resume, so a forced autorefresh requested
        // while paused takes effect first.
        pendingResumeAction?.invoke()
        pendingResumeAction = null
        autoLoadTimer?.resume()
        autoRefreshTimer?.resume()
    }

    /**
     * A visible app resumes the retry timer and a hidden app pauses it, so backoff retries do not
     * load while the app is in the background.
     */
    private fun setRetryTimerBehaviourForAppVisibility() {
        appVisibilityState.visibilityFlow
            .onEach { isVisible ->
                if (isVisible) {
                    retryTimer.resume()
                } else {
                    retryTimer.pause()
                }
            }
            .launchIn(scope)
    }

    /**
     * Forces the autorefresh timer to fire now, or on the next resume if the banner is paused.
     */
    private fun runAutorefreshWhenVisible() {
        // The action is stored first and cleared only once it has run right away. While paused, it
        // waits for resume, and a newer request replaces an older one.
        pendingResumeAction = { forceAutorefresh() }
        if (isResumed) {
            forceAutorefresh()
            pendingResumeAction = null
        }
    }

    private fun setupAutoRefresh(loadResult: LoadResultData) {
        // Custom timers are set up when network autorefresh configuration is enabled, or when the
        // winning network's own SDK autorefresh is not enabled.
        if (XMediatorToggles.isNetworkAutorefreshConfigurationEnabled ||
            !XMediatorToggles.autorefreshNetworkSdkEnabled(loadResult.getNetworkName())
        ) {
            // Without an Enabled autorefresh time in the result's configuration, the method
            // returns and leaves the existing timers in place.
            val autoLoadInterval = loadResult.configuration.autoRefreshTime as? AutoRefreshTime.Enabled ?: return
            // A new autoload timer is built for every shown fill. It receives the view's
            // beingShownFlow, and the previous one was already stopped in internalLoad.
            autoLoadTimer = autoLoadTimerFactory.create(
                SupervisorJob() + coroutineDispatchers.main + exceptionHandler,
                "NewAutoload",
                uuid,
                viewable.beingShownFlow,
            )
            // If the new timer already reports hasFired, the reload runs at once. Otherwise it
            // runs when the timer fires.
            autoLoadTimer?.let { timer ->
                val onFire = { reloadFromAutoload() }
                if (timer.hasFired) {
                    onFire()
                }
                timer.onFire = onFire
            }
            autoLoadTimer?.start(autoLoadInterval.autoloadInterval)

            // The old autorefresh timer is stopped before it is replaced, so it cannot fire onto
            // the new banner.
            autoRefreshTimer?.stop()
            autoRefreshTimer = autoRefreshTimerFactory.create(
                SupervisorJob() + coroutineDispatchers.main + exceptionHandler,
                "NewAutorefresh",
                uuid,
                viewable.beingShownFlow,
            )
            // When this timer fires it is only stopped. Its hasFired state then allows the next
            // fill to display immediately in onFillReceived.
            autoRefreshTimer?.let { timer ->
                val onFire = { stopAutorefresh() }
                if (timer.hasFired) {
                    onFire()
                }
                timer.onFire = onFire
            }
            // The autoload interval sets when the next load begins. The autorefresh interval sets
            // the shortest time the current banner stays before a new fill may replace it. If
            // autoload is shorter, the next ad loads early and waits.
            autoRefreshTimer?.start(autoLoadInterval.autorefreshInterval)
        }
    }

    private fun stopAutorefresh() {
        autoRefreshTimer?.stop()
    }

    private fun reloadFromAutoload() {
        internalLoad(retryFired = false, customProperties = customProperties, manual = false)
    }

    /**
     * hasFired is set before onFire runs, so a held fill stored in onFire by onFillReceived is
     * displayed now. If nothing is held, onFire just stops the timer.
     */
    private fun forceAutorefresh() {
        autoRefreshTimer?.apply {
            hasFired = true
            onFire?.invoke()
            stop()
        }
    }

    private fun internalLoad(
        retryFired: Boolean,
        customProperties: CustomProperties,
        manual: Boolean,
    ) {
        // The call is logged even when the state machine later rejects the load.
        logLoadCall(manual, retryFired)
        handleEvent(BannerEvent.Load) {
            // The stopwatch starts when the load is accepted, and onFillReceived reads its elapsed
            // time when the fill arrives.
            loadPerceivedStopWatch.startTime = loadPerceivedStopWatch.clock.now()
            // Cancelling the previous job, the pending retry and the autoload timer keeps each
            // source of loads from overlapping with the others.
            loadJob?.cancel()
            retryTimer.stop()
            autoLoadTimer?.stop()
            if (!retryFired) {
                retryDelayOverride = null
            }
            // The stored properties do not include the ad space, so later reloads read the current
            // adSpace value afresh.
            this.customProperties = customProperties

            // When adSpace is set, it is added as app_ad_space, and the map plus replaces any
            // existing key with that name. For example, {a=1} with adSpace "x" becomes {a=1,
            // app_ad_space=x}.
            val finalCustomProperties = adSpace?.let { adSpaceValue ->
                CustomProperties(customProperties.all + ("app_ad_space" to adSpaceValue))
            } ?: customProperties

            // The result is handled on the main dispatcher, inside the same job that cancellation
            // targets.
            loadJob = scope.launch {
                handleLoadResult(resolveAdProvider(finalCustomProperties))
            }
        }
    }

    private fun handleLoadedAd(loadResult: LoadResultData, adapter: BannerAdapter, bannerView: View) {
        adTypeLogger.log(Level.INFO) { loadedAdMessage(loadResult) }
        adTypeLogger.log(Level.DEBUG) { loadedResultMessage(loadResult) }
        onFillReceived(loadResult, adapter, bannerView)
    }

    private fun onFillReceived(
        loadResult: LoadResultData,
        adapter: BannerAdapter,
        bannerView: View,
    ) {
        // The elapsed time is taken when the fill arrives. A fill held by autorefresh does not
        // count the waiting time.
        val loadPerceivedTimeMs = loadPerceivedStopWatch.elapsed()
        // The Fill transition, the view swap and the new timers all happen together, and only when
        // this closure runs.
        val loadSuccessExecutable = {
            handleEvent(BannerEvent.Fill) {
                adTypeLogger.log(Level.INFO) { refreshViewMessage(loadResult) }
                refreshBannerView(loadResult, adapter, bannerView, loadPerceivedTimeMs)
                setupAutoRefresh(loadResult)
            }
        }
        // With no autorefresh timer, as on the first load, the fill is shown at once.
        val timer = autoRefreshTimer
        if (timer == null) {
            loadSuccessExecutable()
            return
        }
        // Shown only once the running autorefresh cycle fires
        if (timer.hasFired) {
            loadSuccessExecutable()
        }
        // Holding a fill replaces any earlier one waiting in onFire, so only the latest fill is
        // shown when the timer fires.
        timer.onFire = loadSuccessExecutable
    }

    /**
     * The load is registered with the notifier before the ad is rebuilt. The previous ad is
     * destroyed with destroy = false, and the view is attached in onReady before the new ad
     * starts.
     */
    internal fun refreshBannerView(
        loadResult: LoadResultData,
        adapter: BannerAdapter,
        bannerView: View,
        loadPerceivedTimeMs: Long,
    ) {
        notifierService.registerLoad(uuid, loadResult)
        recreateBannerAd(adapter, loadResult, loadPerceivedTimeMs, onReady = {
            attachView(bannerView)
        }, destroy = false)
    }

    /**
     * Attaching happens even when the view is not on screen. That case is only logged at debug
     * level.
     */
    private fun attachView(bannerView: View) {
        embeddable.attach(bannerView)
        if (!view.isShown) {
            adTypeLogger.log(Level.DEBUG) { notShownMessage() }
        }
    }

    /**
     * Replaces the banner ad using the destroy default of true, without re-attaching a view or
     * passing a perceived load time.
     */
    internal fun refreshBannerByNetwork(
        adapter: BannerAdapter,
        loadResult: LoadResultData,
    ) {
        recreateBannerAd(adapter, loadResult)
    }

    private fun handleNoFill(noFill: WaterfallError.NoFill) {
        adTypeLogger.log(Level.INFO) { noFillMessage() }
        adTypeLogger.log(Level.DEBUG) { noFillResultMessage(noFill) }
        // The listener is told only if the NoFill transition is accepted. The caller schedules a
        // retry either way.
        handleEvent(BannerEvent.NoFill) {
            listener?.onFailedToLoad(LoadError.NoFill, noFill.result.toLoadResult())
        }
    }

    private fun handleRequestFailed(requestFailed: WaterfallError.RequestFailed) {
        adTypeLogger.log(Level.INFO) { requestFailedMessage(requestFailed) }
        handleEvent(BannerEvent.RequestFailed) {
            listener?.onFailedToLoad(LoadError.RequestFailed(requestFailed.error), null)
        }
    }

    /**
     * AppDisabled and PlacementDisabled are both routed through the RequestFailed event, but they
     * carry their own LoadError to the listener.
     */
    private fun handleLoadError(error: LoadError) {
        adTypeLogger.log(Level.INFO) {
            loadFailedMessage(error)
        }
        handleEvent(BannerEvent.RequestFailed) {
            listener?.onFailedToLoad(error, null)
        }
    }

    /**
     * Suspends until the provider returns either a WaterfallError or a loaded ad for this
     * placement and these properties.
     */
    private suspend fun resolveAdProvider(customProperties: CustomProperties): Either<WaterfallError, LoadedAd> =
        adProviderService.load(AdRequest(placementId, customProperties))

    private fun handleLoadResult(
        result: Either<WaterfallError, LoadedAd>,
    ) {
        when (result) {
            is Either.Error -> {
                // App and placement disabled errors are reported without a retry. No fill and
                // request failure are reported and then retried by scheduleRetry.
                when (val error = result.error) {
                    is WaterfallError.AppDisabled -> handleLoadError(LoadError.AppDisabled)
                    is WaterfallError.PlacementDisabled -> handleLoadError(LoadError.PlacementDisabled)
                    is WaterfallError.NoFill -> {
                        handleNoFill(error)
                        scheduleRetry()
                    }
                    is WaterfallError.RequestFailed -> {
                        handleRequestFailed(error)
                        scheduleRetry()
                    }
                }
            }
            is Either.Success -> {
                val loadableResult = result.value
                val adapter = adapterFrom(loadableResult)
                val bannerView = adapter.view
                // A loaded adapter without a view is treated as a no fill. It goes through the
                // NoFill event and notifier, and a retry is scheduled only if that transition is
                // accepted.
                if (bannerView != null) {
                    handleLoadedAd(loadableResult.loadResult, adapter, bannerView)
                } else {
                    adTypeLogger.log(Level.INFO) {
                        notBannerAdapterMessage(adapter)
                    }
                    handleEvent(BannerEvent.NoFill) {
                        val notifier = adNotifierProvider.create(
                            AdNotifierData(loadableResult.loadResult),
                            null,
                        )
                        // The notifier for this no-fill report receives the current ad space
                        // before it is notified.
                        notifier.setAdSpace(adSpace)
                        notifier.notify(NotifierEvent.NoFill)
                        scheduleRetry()
                    }
                }
            }
        }
    }

    /**
     * The cast throws ClassCastException for any loadable that is not a BannerAdapter, and that
     * exception goes to the scope's no-op handler.
     */
    private fun adapterFrom(adLoadable: LoadedAd): BannerAdapter {
        adTypeLogger.log(Level.DEBUG) { consumingAdapterMessage() }
        return adLoadable.loadable as BannerAdapter
    }

    private fun logLoadCall(
        manual: Boolean,
        retryFired: Boolean,
    ) {
        // Produces, for example, "Called Banner#load() automatically (retry fired)" for a retry
        // and "Called Banner#load() manually" for load.
        val loadMethod = if (manual) {
            "manually"
        } else {
            "automatically"
        }
        val retryFiredText = if (retryFired) " (retry fired)" else ""
        adTypeLogger.log(Level.INFO) { loadCallMessage(loadMethod, retryFiredText) }
    }

    /**
     * The previous ad is destroyed before the new one is built. onReady runs before start, so the
     * view is attached when the new ad begins tracking.
     */
    private fun recreateBannerAd(
        adapter: BannerAdapter,
        loadResult: LoadResultData,
        loadPerceivedTimeMs: Long? = null,
        onReady: (() -> Unit)? = null,
        destroy: Boolean = true,
    ) {
        bannerAd?.destroy(destroy)
        bannerAd =
            BannerAd(
                ad = this,
                adapter = adapter,
                displayedView = viewable,
                data = loadResult,
                adTypeLogger = adTypeLogger,
                consumableProvider = adNotifierProvider,
                notifierService = notifierService,
                impressionTrackerFactory = impressionTrackerFactory,
                viewabilityConfigurationService = viewabilityConfigurationService,
                adLifecycleFactory = adLifecycleFactory,
                internalLoadResultFactory = internalLoadResultFactory,
                expirationService = expirationService,
            )
        onReady?.invoke()
        bannerAd?.start(loadPerceivedTimeMs)
    }

    /**
     * The `Listener` interface.
     */
    interface Listener : LoadListener, ShowListener {
        /**
         * Show callbacks have empty defaults, so an implementation only needs to supply the
         * LoadListener methods.
         */
        override fun onShowed() {}

        override fun onFailedToShow(showError: ShowError) {}

        override fun onDismissed() {}

        /**
         * Has an empty default, so overriding it is optional.
         */
        fun onNetworkImpression(loadResult: LoadResult) {}
    }

    /**
     * A representation of the size of a fixed Banner.
     */
    sealed class Size(val width: Int, val height: Int, internal val maxWidth: Int?) {
        /**
         * The standard phone Banner size (320x50).
         */
        object Phone : Size(320, 50, null)

        /**
         * The standard MREC Banner size (300x250).
         */
        object Mrec : Size(300, 250, null)

        /**
         * The standard tablet Banner size (728x90).
         */
        object Tablet : Size(728, 90, null)

        /**
         * Instances are created only through create, which may return a fixed Size such as Phone
         * instead of an Adaptive one.
         */
        class Adaptive internal constructor(
            width: Int,
            height: Int,
            maxWidth: Int?,
        ) : Size(width = width, height = height, maxWidth = maxWidth) {
            companion object {
                @JvmStatic
                @JvmOverloads
                fun create(
                    context: Context,
                    maxWidth: Int? = null,
                ): Size {
                    val modules = Modules
                    // With the adaptive toggle off, the disabled calculator is used. Otherwise the
                    // AdMob V2 or default calculator is chosen, and it is optionally wrapped to
                    // delegate sizing to the registered mediation networks.
                    val calculator: AdaptiveSizeCalculator = if (!XMediatorToggles.adaptiveBannerEnabled) {
                        @Suppress("DEPRECATION")
                        DisabledAdaptiveSizeCalculator()
                    } else {
                        val baseCalculator: AdaptiveSizeCalculator =
                            if (XMediatorToggles.isAdaptiveBannerAdmobV2Enabled) {
                                AdmobV2AdaptiveSizeCalculator(context)
                            } else {
                                DefaultAdaptiveSizeCalculator(context)
                            }
                        if (XMediatorToggles.adaptiveBannerDelegatedSize) {
                            DelegatedAdaptiveSizeCalculator(
                                context,
                                modules.mediationNetworks,
                                baseCalculator,
                            )
                        } else {
                            baseCalculator
                        }
                    }
                    // A null maxWidth is passed straight to the calculator, which decides how to
                    // size without a limit.
                    return calculator.calculate(maxWidth)
                }
            }
        }

        override fun toString(): String {
            // For example, Phone gives "Phone 320x50". An Adaptive size also adds its maxWidth, as
            // in "Adaptive 360x56 maxWidth=null".
            var baseDescription = "${this::class.simpleName} ${width}x$height"
            if (this is Adaptive) {
                baseDescription += " maxWidth=$maxWidth"
            }
            return baseDescription
        }
    }

    companion object {
        /**
         * @param activity ignored
         * @param adViewSize the `Size` of the biggest `View` you are going to need to display for each banner
         * @param placementId the id that identifies the waterfall you want to use.
         * @return the created [Banner]
         */
        @Deprecated(
            message = "Use create(placementId) instead.",
            replaceWith = ReplaceWith("create(placementId)"),
        )
        /**
         * Forwards only placementId and adViewSize. The activity, test and verbose arguments have
         * no effect.
         */
        @JvmStatic
        @JvmOverloads
        fun create(
            @Suppress("UNUSED_PARAMETER") activity: Activity,
            placementId: String,
            adViewSize: Banner.Size,
            @Suppress("UNUSED_PARAMETER") test: Boolean = false,
            @Suppress("UNUSED_PARAMETER") verbose: Boolean = false,
        ): Banner {
            return create(
                placementId,
                adViewSize,
            )
        }

        /**
         * @param placementId the id that identifies the waterfall you want to use.
         * @param adViewSize the `Size` of the biggest `View` you are going to need to display for each banner
         * @return the created [Banner]
         */
        @JvmStatic
        fun create(
            placementId: String,
            adViewSize: Size,
        ): Banner {
            // Throws IllegalStateException when XMediator has not been initialized, before any
            // dependency is touched.
            check(InitializationChecker().isInitialized.invoke()) {
                "XMediator has not been initialized yet. Make sure to call XMediator.initialize()"
            }

            val modules = Modules
            // An Adaptive size falls back to Phone when adaptive banners are disabled, so the view
            // and waterfall request use 320x50.
            val size = if (adViewSize is Size.Adaptive && !XMediatorToggles.adaptiveBannerEnabled) {
                Size.Phone
            } else {
                adViewSize
            }
            val uuid = UUID.randomUUID().short_()

            val adType = AdType.BANNER
            val adTypeLogger = AdTypeLogger(adType, uuid, placementId)
            val impressionNotifierService = modules.notifierService(placementId, adType, uuid)
            // Retries use the banner backoff defaults unless the toggle disables them, in which
            // case scheduleRetry does nothing.
            val retryLoad = if (XMediatorToggles.bannerExponentialBackoffDisabled) {
                RetryLoadConfiguration.Disabled
            } else {
                RetryLoadDefaults.banner
            }
            // The inflater uses the possibly replaced size, so the view always matches the size
            // sent to the waterfall.
            val embeddable: EmbeddableInflater = BannerViewInflater(modules.application(), size)
            val autoRefreshTime = AutoRefreshTime.Unset
            val bannerLifecycleHandler = BannerLifecycleHandler()
            val coroutineDispatchers = modules.coroutineDispatchers
            val yieldController = modules.yieldController
            val cursorRepository = modules.cursorRepository
            val metricsRepository = modules.metricsRepository
            val adNotifierProvider = AdNotifierProvider(
                adType,
                impressionNotifierService,
                yieldController,
                cursorRepository,
                AdMetricsTracker(uuid, placementId, adType, metricsRepository),
            )
            val adLifecycleFactory = modules.adLifecycleFactory
            val networkLoaderProvider = modules.adProviderDependencies
            // The when is exhaustive over the sealed Size. The three fixed objects are compared by
            // identity, and Adaptive keeps its maxWidth.
            val bannerSize = when (size) {
                Size.Phone -> PlacementSize.BannerSize.Phone
                Size.Tablet -> PlacementSize.BannerSize.Tablet
                Size.Mrec -> PlacementSize.BannerSize.Mrec
                is Size.Adaptive -> PlacementSize.BannerSize.Adaptive(size.maxWidth)
            }
            val placementSize = PlacementSize.BannerPlacement(bannerSize)

            // A local waterfall is used when the validator finds one for this placement and size.
            // Otherwise a remote waterfall loader fetches it.
            val loader: AdProviderService = if (LocalWaterfallValidator(
                    placementSize,
                    networkLoaderProvider.localWaterfallConfig,
                ).isAvailable(placementId)
            ) {
                LocalAdProviderService(
                    networkLoaderProvider.localWaterfallFactory.create(placementSize),
                    placementSize,
                    networkLoaderProvider.coroutineDispatchers,
                )
            } else {
                val remoteDependencies = networkLoaderProvider.remoteLoaderDependencies
                RemoteAdProviderService(
                    RemoteWaterfallLoader(
                        remoteDependencies.application,
                        remoteDependencies.waterfallRepository,
                        placementSize,
                        remoteDependencies.adLifecycleFactory,
                        remoteDependencies.coroutineDispatchers,
                    ),
                    placementSize,
                )
            }
            // Parameters with defaults, such as timer factories, stopwatch and visibility state,
            // are left at their default values here.
            @Suppress("DEPRECATION")
            return Banner(
                placementId = placementId,
                uuid = uuid,
                embeddable = embeddable,
                autoRefreshTime = autoRefreshTime,
                bannerLifecycleHandler = bannerLifecycleHandler,
                coroutineDispatchers = coroutineDispatchers,
                retryLoadConfiguration = retryLoad,
                adNotifierProvider = adNotifierProvider,
                adTypeLogger = adTypeLogger,
                adProviderService = loader,
                adLifecycleFactory = adLifecycleFactory,
                notifierService = impressionNotifierService,
                internalLoadResultFactory = InternalLoadResultFactory(
                    modules.loadResultMapper,
                ),
                viewabilityConfigurationService = modules.viewabilityConfigurationService,
                expirationService = modules.expirationService,
            )
        }

        /**
         * These builders produce the text passed inside the logging lambdas throughout the class.
         */
        private fun creationMessage(banner: Banner): String {
            return "Banner created for waterfall: ${banner.placementId}"
        }

        private fun loadedAdMessage(loadResult: LoadResultData) =
            "(lid:${loadResult.lifecycle.id}) Banner Loaded - ${loadResult.summary()}"

        private fun loadedResultMessage(loadResult: LoadResultData) = "Banner Loaded - Result: $loadResult"

        private fun noFillMessage() = "Banner No Fill"

        private fun noFillResultMessage(noFill: WaterfallError.NoFill) = "Banner No Fill - Result: ${noFill.result}"

        private fun requestFailedMessage(requestFailed: WaterfallError.RequestFailed) =
            "Banner Request Failed - Http error: ${requestFailed.error.message}"

        private fun skipLoadMessage() = "Banner is already loaded and waiting to finish. Skipping load."

        private fun alreadyUsedMessage() = "Cannot perform load. Banner already used."

        private fun loadCallMessage(
            loadMethod: String,
            retryFiredText: String,
        ) = "Called Banner#load() $loadMethod$retryFiredText"

        private fun visibleMessage() = "Banner view visible. Resuming banner."

        private fun hiddenMessage() = "Banner view hidden. Pausing banner."

        private fun refreshViewMessage(loadResult: LoadResultData) = "(lid:${loadResult.lifecycle.id}) Refresh banner view"

        private fun loadFailedMessage(error: LoadError) = "Banner Load Failed - Error: ${error.message}"

        private fun notBannerAdapterMessage(adapter: BannerAdapter) = "Adapter: $adapter  is not a BannerAdapter, or its bannerView is null"

        private fun consumingAdapterMessage() = "Consuming BannerAdapter"

        private fun notShownMessage() = "Banner loaded but view is not shown."

        private fun destroyMessage() = "Called Banner#destroy()"
    }
}
