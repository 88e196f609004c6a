package com.obledex.audience_sdk

import android.app.Application
import android.util.Log
import com.obledex.audience_sdk.auth.AuthStatus
import com.obledex.audience_sdk.auth.AuthStatusLifecycle
import com.obledex.audience_sdk.auth.AuthStatusRepository
import com.obledex.audience_sdk.socket.ResponseAction
import com.obledex.audience_sdk.socket.SocketAction
import com.obledex.audience_sdk.socket.SocketApi
import g.d.b.b
import g.d.b.f_2
import g.d.b.i_2
import g.d.b.l_2
import h.a.k.d_2
import h.a.n.c_2
import okhttp3.OkHttpClient
import org.json.JSONException
import org.json.JSONObject
import java.util.concurrent.TimeUnit

object AudienceSdk {

    /**
     * Assigned on each initializeConnection; until then closeConnection and requestInAppDelete
     * guard with isInitialized, while getAudienceResponseProcessor throws.
     */
    private lateinit var authStatusRepository: AuthStatusRepository
    private lateinit var audienceResponseProcessor: c_2<JSONObject>
    private lateinit var socketApi: SocketApi
    private const val TAG = "AUDIENCE_SDK"

    private var serverUrl = "wss://socket.example"
    private val disposables = h.a.i.a()

    private var logLevel = LogLevel.WARN

    /**
     * Levels compare by declaration order, so a message passes only when its level is at or before
     * logLevel; with NONE nothing reaches a Log call.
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

    private fun emitResponse(response: JSONObject) {
        audienceResponseProcessor.g(response)
    }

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
        // closeConnection leaves socketApi set, so requestInAppDelete still calls send after
        // closing.
        disposables.e()
    }

    @JvmStatic
    fun initializeConnection(app: Application, orgID: String, userID: String, token: String) {
        log(LogLevel.INFO, "Start initializeConnection")
        // A new processor replaces the old one, so callers must fetch getAudienceResponseProcessor
        // again after every initializeConnection.
        disposables.e()
        val repo = AuthStatusRepository().also { authStatusRepository = it }
        audienceResponseProcessor = c_2.H()
        val lifecycle = AuthStatusLifecycle(repo)
        val retryStrategy = g.d.b.p.c_2(2000)
        // OkHttp pings the socket every 10 seconds while it is open.
        val okHttpClient = OkHttpClient.Builder()
            .pingInterval(10, TimeUnit.SECONDS)
            .build()
        val apiClient = f_2.a()
            .apply {
                // serverUrl is read here, so setUrl only affects connections opened after it.
                j(g.d.b.s.a.a.b(okHttpClient, "$serverUrl/ws/$orgID/$userID/$token"))
                a(g.d.b.q.b.c_2())
                b(retryStrategy)
                i(lifecycle)
            }
            .c()
            .d(SocketApi::class.java)
        socketApi = apiClient
        // The new repository already starts as LOGGED_IN, so this repeats that state.
        setLoggedIn(true)
        val resultSubscription =
            apiClient.observeAudience()
                .t(h.a.o.a.b())
                .z(AudienceResponseObserver, AudienceErrorObserver)
        // Connection events are only observed when debug logging is enabled
        val connectionSubscription =
            if (LogLevel.DEBUG <= logLevel)
                apiClient.observeEvent()
                    .t(h.a.o.a.b())
                    .z(ConnectionEventObserver, ConnectionErrorObserver)
            else
                null
        if (connectionSubscription != null)
            disposables.d(resultSubscription, connectionSubscription)
        else
            disposables.d(resultSubscription)
        log(LogLevel.DEBUG, "End initializeConnection")
    }

    @JvmStatic
    fun getAudienceResponseProcessor(): h.a.a<JSONObject> = audienceResponseProcessor

    @JvmStatic
    fun setUrl(url: String) {
        serverUrl = url
    }

    private object ConnectionEventObserver : d_2<b> {
        override fun a(event: b) {
            val thread = Thread.currentThread()
            log(LogLevel.DEBUG, "observeEvent is subscribed by thread Id:${thread.id}")
            // The when is used as a value, so it must cover every event case; a new case breaks
            // compilation here.
            val text = when (event) {
                b.b_2 -> "⏰ On Retry"
                is b.c_2 -> when (event.a()) {
                    is i_2.f_2 -> "WaitingToRetry"
                    is i_2.b -> "⏳Connecting"
                    is i_2.a -> "Connected"
                    i_2.e_2 -> "⏳Disconnecting"
                    i_2.d_2 -> "Disconnected"
                    i_2.c_2 -> "Destroyed"
                }
                b.d_2.b_2 -> "On WebSocket Terminate"
                is b.d_2.a -> when (event.a()) {
                    is l_2.a.d_2 -> "On WebSocket Connection Opened"
                    is l_2.a.e_2 -> "On WebSocket Message Received"
                    is l_2.a.b -> "On WebSocket Connection Closing"
                    is l_2.a.a_2 -> "On WebSocket Connection Closed"
                    is l_2.a.c_2 -> "On WebSocket Connection Failed"
                }
                is b.a.a_2 -> when (event.a()) {
                    g.d.b.c_2.a.b -> "On Lifecycle Start"
                    is g.d.b.c_2.a.c_3 -> "On Lifecycle Stop"
                    g.d.b.c_2.a.a_2 -> "On Lifecycle Terminate"
                }
                b.a.b_2 -> "On Lifecycle Terminate"
            }
            log(LogLevel.DEBUG, "Event: $text")
        }
    }

    private object ConnectionErrorObserver : d_2<Throwable> {
        override fun a(error: Throwable) {
            log(LogLevel.ERROR, "Error while observing observeEvent ${error.cause}")
        }
    }

    private object AudienceResponseObserver : d_2<String> {
        override fun a(result: String) {
            val thread = Thread.currentThread()
            log(
                LogLevel.DEBUG,
                "observeAudience is subscribed by thread Id:${thread.id} and response is:$result"
            )
            val response: JSONObject
            try {
                response = JSONObject(result)
                // Only the four listed actions reach subscribers; missing or unknown actions and
                // unparsable text are only logged.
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
                log(LogLevel.ERROR, "Error while parsing response to JSON ${exception.cause}")
            }
        }
    }

    private object AudienceErrorObserver : d_2<Throwable> {
        override fun a(error: Throwable) {
            log(LogLevel.ERROR, "Error while observing observeAudience ${error.cause}")
        }
    }

    @JvmStatic
    fun requestInAppDelete(trackingID: String, regenerate: Boolean): Boolean {
        // Builds e.g. {"action": <CMINAPPDELETE value>, "data": {"trackingid": "t1", "notify":
        // true}}.
        val jsonRequest = JSONObject()
        jsonRequest.put("action", SocketAction.CMINAPPDELETE.value)

        val jsonRequestData = JSONObject()
        jsonRequestData.put("trackingid", trackingID)
        // regenerate is sent under the key "notify".
        jsonRequestData.put("notify", regenerate)

        jsonRequest.put("data", jsonRequestData)

        log(LogLevel.DEBUG, "request InApp Delete: $jsonRequest")

        // Returns false without sending before the first initializeConnection; otherwise returns
        // send's result.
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
     * Order matters: log compares by ordinal, so each level also admits every level declared
     * before it.
     */
    enum class LogLevel {
        NONE, ERROR, WARN, INFO, DEBUG, VERBOSE
    }
}
