/*
 * Defines the authentication actions, currently only a login by email.
 */
package com.melvinia.beacon.internal.store

internal sealed class AuthAction : Action() {
    data class Login(val email: String) : AuthAction()
}
