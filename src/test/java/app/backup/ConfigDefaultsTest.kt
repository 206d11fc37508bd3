/*
 * Checks that withConfigDefaults fills every config item the user left unset with the manifest's
 * default. It also checks that these defaults survive a toJson and parse round trip. The manifest
 * has a range, a switch and a select item, each with a string default.
 */
package app.backup

import app.skill.SkillManifestJson
import app.skill.SkillManifestJson.toJson
import org.junit.Assert.assertEquals
import org.junit.Test

class ConfigDefaultsTest {
    private val manifest = SkillManifestJson.parse(
        """{"id":"humor","name":"幽默","category":"性格","config":[
            {"key":"humorLevel","label":"幽默程度","type":"range","default":"30"},
            {"key":"puns","label":"谐音梗","type":"switch","default":"1"},
            {"key":"style","label":"风格","type":"select","default":"冷笑话","options":["冷笑话","段子"]}]}""",
    )!!

    @Test
    fun untouchedItemsAreSavedWithTheirDefaults() {
        // The user's 80 replaces the default 30, while puns and style take their defaults.
        val saved = withConfigDefaults(manifest, mapOf("humorLevel" to "80"))

        assertEquals(mapOf("humorLevel" to "80", "puns" to "1", "style" to "冷笑话"), saved)
    }

    @Test
    fun defaultsSurviveTheManifestJson() {
        val again = SkillManifestJson.parse(manifest.toJson())!!

        assertEquals(listOf("30", "1", "冷笑话"), again.config.map { it.defaultValue })
    }
}
