/*
 * Has the motion controller speak the given profile name.
 */
package app.plugin

internal class StoreTextAction(private val s: PluginManager, private val profileName: String) {
    suspend fun run() {
        // Any exception from speaking is swallowed.
        kotlin.runCatching {
            s.motionController.speak(profileName)
        }
    }
}
