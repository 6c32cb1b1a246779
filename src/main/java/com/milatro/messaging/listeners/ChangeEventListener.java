/*
 * Receives changes to stored chat objects, one MilatroChange per call.
 */
package com.milatro.messaging.listeners;

import com.milatro.messaging.MilatroChange;

public interface ChangeEventListener {
    void onChangeEvent(MilatroChange change);
}
