package com.torlano.app

import android.app.Application
import app.plugin.PluginManager

/** Creates the app's one container when the process starts. */
class WaspApplication : Application() {
    lateinit var container: PluginManager
        private set

    override fun onCreate() {
        super.onCreate()
        container = PluginManager(this)
    }
}
