/*
 * Login status that AuthStatusLifecycle maps onto a started or stopped socket.
 */
package com.obledex.audience_sdk.auth

internal enum class AuthStatus {
    LOGGED_IN,
    LOGGED_OUT
}
