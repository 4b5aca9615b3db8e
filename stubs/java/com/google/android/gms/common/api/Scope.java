package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' OAuth scope, which comes with the sign-in service that is
 * not had here (see GoogleSignIn).
 */
public final class Scope {
    public Scope(String scopeUri) {
    }
}
