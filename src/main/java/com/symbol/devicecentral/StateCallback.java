/*
 * Callbacks that receive a Bundle when state changes, is restored or is saved.
 */
package com.symbol.devicecentral;

import android.os.Bundle;

public interface StateCallback {
    void onStateChanged(Bundle state);
    void onStateRestored(Bundle state);
    void onStateSaved(Bundle state);
}
