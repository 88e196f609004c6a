package com.obledex.audience_sdk.auth

import h.a.k.e_2

/**
 * Lifecycle calls go to lifecycleRegistry, which the init block drives from the login state.
 */
internal class AuthStatusLifecycle @JvmOverloads constructor(
        authStatusRepository: AuthStatusRepository,
        private val lifecycleRegistry: g.d.b.n.c_2 = g.d.b.n.c_2()
) : g.d.b.c_2 by lifecycleRegistry {

    // Maps the login state onto the socket lifecycle state
    private object AuthStatusMapper : e_2<AuthStatus, g.d.b.c_2.a> {
        override fun apply(t: AuthStatus): g.d.b.c_2.a = when (t) {
            // The event observer labels this value "On Lifecycle Start", and the LOGGED_OUT value
            // "On Lifecycle Stop".
            AuthStatus.LOGGED_IN -> g.d.b.c_2.a.b
            AuthStatus.LOGGED_OUT -> g.d.b.c_2.a.c_3.b()
        }
    }

    /**
     * Wired in the constructor, so the registry follows every status set on the repository after
     * this.
     */
    init {
        authStatusRepository.getStatusProcessor()
                .s(AuthStatusMapper)
                .b(lifecycleRegistry)
    }
}
