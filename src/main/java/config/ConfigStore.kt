package config

import app.store.KeyValueStore

/** The vision provider settings saved on the settings page (vision_api_key / vision_model / vision_base_url). */
class ConfigStore(private val store: KeyValueStore) {

    data class VisionConfig(val apiKey: String, val model: String, val baseUrl: String)

    fun load(): VisionConfig = VisionConfig(
        apiKey = store.get("vision_api_key").orEmpty(),
        model = store.get("vision_model").orEmpty(),
        baseUrl = store.get("vision_base_url").orEmpty(),
    )
}
