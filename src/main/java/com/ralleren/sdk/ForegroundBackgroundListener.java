package com.ralleren.sdk;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

/**
 * An application lifecycle observer that dismisses the foreground service
 * when the application comes to the foreground.
 */
class ForegroundBackgroundListener implements LifecycleObserver {
    /**
     * Application moved to the foreground: stop the foreground service
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    void start() {
        // dismissService returns at once unless the service is running, so this costs nothing when
        // it was never started.
        RallerenForegroundService.dismissService();
    }

    /**
     * Application moved to the background: nothing to do
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    void stop() {
    }
}
