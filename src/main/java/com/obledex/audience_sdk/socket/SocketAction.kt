/*
 * Maps each client action to its wire text, held in value.
 */
package com.obledex.audience_sdk.socket

/**
 * Actions the client sends to the audience server.
 */
enum class SocketAction(val value: String) {
    CMINAPPDELETE("cm-inapp-delete")
}
