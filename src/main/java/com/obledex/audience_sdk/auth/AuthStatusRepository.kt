/*
 * Holds the current login status, starting at LOGGED_IN, and replays the latest value to each new
 * subscriber.
 */
package com.obledex.audience_sdk.auth

internal class AuthStatusRepository {

    private val statusProcessor = io.reactivex.processors.BehaviorProcessor.createDefault(AuthStatus.LOGGED_IN)

    fun getStatusProcessor(): io.reactivex.Flowable<AuthStatus> = statusProcessor

    fun setAuthStatus(status: AuthStatus) {
        statusProcessor.onNext(status)
    }

}
