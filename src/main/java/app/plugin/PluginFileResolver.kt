/*
 * Resolves a plugin asset from a plugin id and a relative path.
 */
package app.plugin

class PluginFileResolver(private val appServices: PluginManager) : (String, String) -> Any? {
    override fun invoke(id: String, relative: String) = appServices.speechProcessor.resolveAsset(id, relative)
}
