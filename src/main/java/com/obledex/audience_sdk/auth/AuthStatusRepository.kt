package com.obledex.audience_sdk.auth

internal class AuthStatusRepository {

    /**
     * Seeded with LOGGED_IN; AudienceSdk builds a new repository for each initializeConnection.
     */
    private val statusProcessor = h.a.n.a.I(AuthStatus.LOGGED_IN)

    fun getStatusProcessor(): h.a.a<AuthStatus> = statusProcessor

    fun setAuthStatus(status: AuthStatus) {
        statusProcessor.g(status)
    }

}
