package com.torlano.app

import android.app.Application
import app.models.VoiceTuning
import app.plugin.LazyDependencyFactory
import app.plugin.PluginManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import update.UpdateChecker

/** Creates the app's one container when the process starts, and checks for an update once. */
class WaspApplication : Application() {
    lateinit var container: PluginManager
        private set

    /** The container as the payment dialog reads it (MembershipContent.kt). */
    val cloudViewModel = MutableStateFlow<PluginManager?>(null)

    override fun onCreate() {
        super.onCreate()
        container = PluginManager(this)
        cloudViewModel.value = container
        VoiceTuning.load(this)
        container.scope.launch { runCatching { container.restorePlugins() } }
        container.scope.launch {
            runCatching { UpdateChecker(this@WaspApplication) { LazyDependencyFactory(container, 0)() as String? }.checkForUpdate() }
        }
    }

    override fun onTerminate() {
        container.shutdown()
        super.onTerminate()
    }
}
