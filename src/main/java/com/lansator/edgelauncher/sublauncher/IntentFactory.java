package com.lansator.edgelauncher.sublauncher;

import android.content.Intent;

import java.net.URISyntaxException;

/**
 * Turns a stored Intent URI back into an Intent.
 */
public final class IntentFactory {
    private IntentFactory() {
    }

    /** Intent.parseUri, or null when the text is not a valid Intent URI. */
    public static Intent parseUri(String uri, int flags) {
        try {
            return Intent.parseUri(uri, flags);
        } catch (URISyntaxException e) {
            return null;
        }
    }
}
