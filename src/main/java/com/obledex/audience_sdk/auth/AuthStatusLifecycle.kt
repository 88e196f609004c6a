/*
 * Provides a Scarlet Lifecycle driven by login status: each status from the repository is mapped
 * to a lifecycle state and pushed into a LifecycleRegistry, and all Lifecycle calls are delegated
 * to that registry.
 */
package com.obledex.audience_sdk.auth

import com.tinder.scarlet.Lifecycle
import com.tinder.scarlet.lifecycle.LifecycleRegistry
import io.reactivex.functions.Function

internal class AuthStatusLifecycle @JvmOverloads constructor(
        authStatusRepository: AuthStatusRepository,
        private val lifecycleRegistry: LifecycleRegistry = LifecycleRegistry()
) : Lifecycle by lifecycleRegistry {

    // Maps the login state onto the socket lifecycle state
    private object AuthStatusMapper : Function<AuthStatus, Lifecycle.State> {
        override fun apply(status: AuthStatus): Lifecycle.State = when (status) {
            AuthStatus.LOGGED_IN -> Lifecycle.State.Started
            // Stopped with its default reason, which makes Scarlet close the socket.
            AuthStatus.LOGGED_OUT -> Lifecycle.State.Stopped.WithReason()
        }
    }

    /**
     * The repository replays its latest status, so the registry becomes Started as soon as it is
     * built with a fresh repository.
     */
    init {
        authStatusRepository.getStatusProcessor()
                .map(AuthStatusMapper)
                .subscribe(lifecycleRegistry)
    }
}
