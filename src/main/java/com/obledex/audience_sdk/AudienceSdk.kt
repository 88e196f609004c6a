/*
 * Keeps one WebSocket connection per initialization and turns its text frames into JSON objects
 * for the host app. initializeConnection builds a Scarlet client whose lifecycle follows an
 * AuthStatusRepository, subscribes observers on the io scheduler, and keeps their subscriptions in
 * a shared CompositeDisposable. closeConnection sets the status to logged out, which stops the
 * socket, and then disposes those subscriptions. Responses with a recognised action go into a
 * PublishProcessor that callers read through getAudienceResponseProcessor, and requestInAppDelete
 * sends a JSON command over the same socket. All state lives in this singleton, so setUrl (if
 * used) must come before initializeConnection, which must come before the other calls.
 */
package com.obledex.audience_sdk

import android.app.Application
import android.util.Log
import com.obledex.audience_sdk.auth.AuthStatus
import com.obledex.audience_sdk.auth.AuthStatusLifecycle
import com.obledex.audience_sdk.auth.AuthStatusRepository
import com.obledex.audience_sdk.socket.ResponseAction
import com.obledex.audience_sdk.socket.SocketAction
import com.obledex.audience_sdk.socket.SocketApi
import com.tinder.scarlet.Event
import com.tinder.scarlet.Scarlet
import com.tinder.scarlet.State
import com.tinder.scarlet.WebSocket
import com.tinder.scarlet.websocket.okhttp.newWebSocketFactory
import io.reactivex.functions.Consumer
import io.reactivex.processors.PublishProcessor
import com.tinder.scarlet.Lifecycle
import io.reactivex.Flowable
import okhttp3.OkHttpClient
import org.json.JSONException
import org.json.JSONObject
import java.util.concurrent.TimeUnit

object AudienceSdk {

    /**
     * Replaced on each initializeConnection; closeConnection checks isInitialized first because it
     * may be called before any initialization.
     */
    private lateinit var authStatusRepository: AuthStatusRepository
    /**
     * A new processor is created on every initialization, so a Flowable taken before a later
     * initializeConnection stops receiving responses; reading it before the first initialization
     * throws because the property is lateinit.
     */
    private lateinit var audienceResponseProcessor: PublishProcessor<JSONObject>
    private lateinit var socketApi: SocketApi
    private const val TAG = "AUDIENCE_SDK"

    /**
     * Read only when initializeConnection builds the socket URL, so changing it has no effect on a
     * connection that is already built.
     */
    private var serverUrl = "wss://socket.example"
    /**
     * Holds the response subscription and, with debug logging, the event subscription; clear
     * disposes them but leaves the container usable for the next initialization.
     */
    private val disposables = io.reactivex.disposables.CompositeDisposable()

    /**
     * Compared by enum order: a message is written when its level is at or before this one, so the
     * default WARN writes only ERROR and WARN messages.
     */
    private var logLevel = LogLevel.WARN

    /**
     * A message passed with level NONE gets through the check but falls to the empty branch, so it
     * is never written.
     */
    private fun log(level: LogLevel, message: String) {
        if (level <= logLevel) {
            when (level) {
                LogLevel.VERBOSE -> Log.v(TAG, message)
                LogLevel.DEBUG -> Log.d(TAG, message)
                LogLevel.INFO -> Log.i(TAG, message)
                LogLevel.WARN -> Log.w(TAG, message)
                LogLevel.ERROR -> Log.e(TAG, message)
                else -> {
                }
            }
        }
    }

    /**
     * Runs on an io-scheduler thread, so subscribers receive responses on that thread unless they
     * switch schedulers.
     */
    private fun emitResponse(response: JSONObject) {
        audienceResponseProcessor.onNext(response)
    }

    /**
     * The status reaches Scarlet through AuthStatusLifecycle: true starts the connection and false
     * stops it.
     */
    private fun setLoggedIn(isLoggedIn: Boolean) {
        when {
            isLoggedIn -> authStatusRepository.setAuthStatus(AuthStatus.LOGGED_IN)
            else -> authStatusRepository.setAuthStatus(AuthStatus.LOGGED_OUT)
        }
    }

    @JvmStatic
    fun closeConnection() {
        log(LogLevel.INFO, "CloseConnection with audience")
        if (::authStatusRepository.isInitialized)
            setLoggedIn(false)
        // socketApi and the processor keep their values, so requestInAppDelete still finds
        // socketApi initialized after closing.
        disposables.clear()
    }

    @JvmStatic
    fun initializeConnection(app: Application, orgID: String, userID: String, token: String) {
        log(LogLevel.INFO, "Start initializeConnection")
        disposables.clear()
        val repo = AuthStatusRepository().also { authStatusRepository = it }
        audienceResponseProcessor = PublishProcessor.create()
        val lifecycle = AuthStatusLifecycle(repo)
        val retryStrategy = com.tinder.scarlet.retry.LinearBackoffStrategy(2000)
        // OkHttp sends a ping frame every 10 seconds, which keeps the socket alive and detects a
        // dead connection.
        val okHttpClient = OkHttpClient.Builder()
            .pingInterval(10, TimeUnit.SECONDS)
            .build()
        val apiClient = Scarlet.Builder()
            .apply {
                webSocketFactory(okHttpClient.newWebSocketFactory("$serverUrl/ws/$orgID/$userID/$token"))
                addStreamAdapterFactory(com.tinder.scarlet.streamadapter.rxjava2.RxJava2StreamAdapterFactory())
                backoffStrategy(retryStrategy)
                // The socket opens and closes as AuthStatusLifecycle reports Started or Stopped,
                // not as an Android component starts or stops.
                lifecycle(lifecycle)
            }
            .build()
            .create(SocketApi::class.java)
        socketApi = apiClient
        // Emits LOGGED_IN so the lifecycle is Started and Scarlet opens the socket; the new
        // repository already starts at this value.
        setLoggedIn(true)
        // An error from observeAudience ends this subscription, and no further responses arrive
        // until initializeConnection runs again.
        val resultSubscription =
            apiClient.observeAudience()
                .observeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribe(AudienceResponseObserver, AudienceErrorObserver)
        // Connection events are only observed when debug logging is enabled
        val connectionSubscription =
            if (LogLevel.DEBUG <= logLevel)
                apiClient.observeEvent()
                    .observeOn(io.reactivex.schedulers.Schedulers.io())
                    .subscribe(ConnectionEventObserver, ConnectionErrorObserver)
            else
                null
        if (connectionSubscription != null)
            disposables.addAll(resultSubscription, connectionSubscription)
        else
            disposables.addAll(resultSubscription)
        log(LogLevel.DEBUG, "End initializeConnection")
    }

    /**
     * As a PublishProcessor it replays nothing, so responses emitted before a subscriber attaches
     * are lost.
     */
    @JvmStatic
    fun getAudienceResponseProcessor(): Flowable<JSONObject> = audienceResponseProcessor

    @JvmStatic
    fun setUrl(url: String) {
        serverUrl = url
    }

    /**
     * Each when is used as an expression over sealed Scarlet types, so it must cover every case to
     * compile.
     */
    private object ConnectionEventObserver : Consumer<Event> {
        override fun accept(event: Event) {
            val thread = Thread.currentThread()
            log(LogLevel.DEBUG, "observeEvent is subscribed by thread Id:${thread.id}")
            val text = when (event) {
                Event.OnRetry -> "⏰ On Retry"
                is Event.OnStateChange<*> -> when (event.state) {
                    is State.WaitingToRetry -> "WaitingToRetry"
                    is State.Connecting -> "⏳Connecting"
                    is State.Connected -> "Connected"
                    State.Disconnecting -> "⏳Disconnecting"
                    State.Disconnected -> "Disconnected"
                    State.Destroyed -> "Destroyed"
                }
                Event.OnWebSocket.Terminate -> "On WebSocket Terminate"
                is Event.OnWebSocket.Event<*> -> when (event.event) {
                    is WebSocket.Event.OnConnectionOpened<*> -> "On WebSocket Connection Opened"
                    is WebSocket.Event.OnMessageReceived -> "On WebSocket Message Received"
                    is WebSocket.Event.OnConnectionClosing -> "On WebSocket Connection Closing"
                    is WebSocket.Event.OnConnectionClosed -> "On WebSocket Connection Closed"
                    is WebSocket.Event.OnConnectionFailed -> "On WebSocket Connection Failed"
                }
                is Event.OnLifecycle.StateChange<*> -> when (event.state) {
                    Lifecycle.State.Started -> "On Lifecycle Start"
                    is Lifecycle.State.Stopped -> "On Lifecycle Stop"
                    Lifecycle.State.Destroyed -> "On Lifecycle Terminate"
                }
                Event.OnLifecycle.Terminate -> "On Lifecycle Terminate"
            }
            log(LogLevel.DEBUG, "Event: $text")
        }
    }

    private object ConnectionErrorObserver : Consumer<Throwable> {
        override fun accept(error: Throwable) {
            log(LogLevel.ERROR, "Error while observing observeEvent ${error.cause}")
        }
    }

    /**
     * Parses each frame and forwards it only when its action matches one of four ResponseAction
     * values; frames with no action, another action, or invalid JSON are logged and dropped.
     */
    private object AudienceResponseObserver : Consumer<String> {
        override fun accept(result: String) {
            val thread = Thread.currentThread()
            log(
                LogLevel.DEBUG,
                "observeAudience is subscribed by thread Id:${thread.id} and response is:$result"
            )
            val response: JSONObject
            try {
                response = JSONObject(result)
                if (response.has("action")) {
                    when (response.getString("action")) {
                        ResponseAction.SMINAPPLIST.value -> {
                            log(LogLevel.DEBUG, "Getting sm-inapp-list in response $response")
                            emitResponse(response)
                        }
                        ResponseAction.SMINAPP.value -> {
                            log(LogLevel.DEBUG, "Getting sm-inapp in response $response")
                            emitResponse(response)
                        }
                        ResponseAction.SMINAPPDELETE.value -> {
                            log(LogLevel.DEBUG, "Getting sm-inapp-delete in response $response")
                            emitResponse(response)
                        }
                        ResponseAction.SMMISSIONSTATUS.value -> {
                            log(LogLevel.DEBUG, "Getting sm-mission-status in response $response")
                            emitResponse(response)
                        }
                        else -> log(LogLevel.DEBUG, "Wrong value for action in response $response")
                    }
                } else {
                    log(LogLevel.DEBUG, "There is not action key in response $response")
                }
            } catch (exception: JSONException) {
                // Because the exception is caught inside the consumer, one bad frame does not end
                // the subscription.
                log(LogLevel.ERROR, "Error while parsing response to JSON ${exception.cause}")
            }
        }
    }

    private object AudienceErrorObserver : Consumer<Throwable> {
        override fun accept(error: Throwable) {
            log(LogLevel.ERROR, "Error while observing observeAudience ${error.cause}")
        }
    }

    /**
     * Builds {"action": CMINAPPDELETE value, "data": {"trackingid": trackingID, "notify":
     * regenerate}} and returns the result of send, or false without sending if
     * initializeConnection has never run.
     */
    @JvmStatic
    fun requestInAppDelete(trackingID: String, regenerate: Boolean): Boolean {
        val jsonRequest = JSONObject()
        jsonRequest.put("action", SocketAction.CMINAPPDELETE.value)

        val jsonRequestData = JSONObject()
        jsonRequestData.put("trackingid", trackingID)
        jsonRequestData.put("notify", regenerate)

        jsonRequest.put("data", jsonRequestData)

        log(LogLevel.DEBUG, "request InApp Delete: $jsonRequest")

        return if (::socketApi.isInitialized) {
            socketApi.send(jsonRequest.toString())
        } else {
            log(
                LogLevel.WARN,
                "request InApp Delete : Please initializeConnection before use this method"
            )
            false
        }
    }

    /**
     * Ordered from quietest to most verbose; every level check in this object relies on that
     * order.
     */
    enum class LogLevel {
        NONE, ERROR, WARN, INFO, DEBUG, VERBOSE
    }
}
