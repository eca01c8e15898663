package com.onesignal.internal

import android.app.Application

/**
 * The app's Application. Android creates it before any activity, so [AppStateTracker] sees the
 * first activity start.
 */
class PushApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        PushEngine.appState = AppStateTracker(this)
    }
}
