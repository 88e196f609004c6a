/*
 * Declares the socket interface for Scarlet to implement at runtime; the Boolean that send returns
 * reports whether Scarlet queued the message.
 */
package com.obledex.audience_sdk.socket

import com.tinder.scarlet.Event
import com.tinder.scarlet.ws.Receive
import com.tinder.scarlet.ws.Send
import io.reactivex.Flowable

/**
 * The audience socket as Scarlet serves it: text messages from the server, the connection's
 * events, and text sent to the server.
 */
interface SocketApi {
    @Receive
    fun observeAudience(): Flowable<String>

    @Receive
    fun observeEvent(): Flowable<Event>

    @Send
    fun send(message: String): Boolean
}
