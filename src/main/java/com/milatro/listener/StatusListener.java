package com.milatro.listener;

import com.milatro.exception.MilatroError;

/**
 * Outcome of one request. Errors and progress are ignored unless a subclass overrides them.
 */
public abstract class StatusListener {

    public abstract void onSuccess();

    public void onError(MilatroError error) {
    }

    public void onProgress(int percent) {
    }
}
