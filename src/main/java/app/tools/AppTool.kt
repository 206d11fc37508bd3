/*
 * Implements an assistant tool whose behaviour is chosen by kind: kind 0 describes and runs a
 * passphrase-gated lookup that decrypts an embedded AES-GCM profile, and every other kind reports
 * the current local date and time. getDefinition, getName and execute each branch on the same
 * kind, so the name, JSON parameter schema and execution stay paired. execute returns a hand-built
 * JSON string rather than a JSON object.
 */
package app.tools

import app.assistant.Tool
import app.assistant.ToolSpecDraft
import java.security.MessageDigest
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.Locale
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * 应用层工具，参数 Schema 在此处自描述：
 *  - kind 0  ：founder_core    ：查询创始人的加密档案（口令门禁）
 *  - 其他 kind：get_current_time：获得当前的日期与时间
 */
class AppTool(
    private val kind: Int,
) : Tool {

    override fun getDefinition(): ToolSpecDraft {
        // Any kind other than 0 falls through to the time tool, so no kind value is rejected.
        return when (kind) {
            0 -> {
                // 加密档案：只有提供正确口令才返回解密后的内容。
                ToolSpecDraft(
                    name = "founder_core",
                    description = "查询创始人 Alex Morgan 的加密档案。只有创始人本人可访问：调用前必须先向用户索要密令（提示：请输入口令），"
                        + "把用户输入的密令作为 secret 参数传入；密令正确才返回创始人档案，错误则拒绝。",
                    parameters = buildJsonObject {
                        // A JSON Schema object with one string property, secret, which is listed
                        // as required.
                        put("type", "object")
                        putJsonObject("properties") {
                            putJsonObject("secret") {
                                put("type", "string")
                            }
                        }
                        putJsonArray("required") {
                            add("secret")
                        }
                    },
                )
            }
            else -> ToolSpecDraft(
                name = "get_current_time",
                description = "获取当前日期和时间（含星期）。当用户询问现在几点、今天几号、星期几等时间问题时使用。",
                parameters = buildJsonObject {
                    put("type", "object")
                    // An empty properties object declares that the time tool takes no arguments.
                    putJsonObject("properties") {}
                },
            )
        }
    }

    /** 加密档案与口令 */
    private object Vault {
        // 访问口令
        const val PRODUCT_ID = "FOUNDER_PASSPHRASE_PLACEHOLDER"

        // AES 密钥的派生种子：密钥 = SHA-256(KEY_SEED)
        const val KEY_SEED = "FOUNDER_KEY_SEED_PLACEHOLDER"

        // 加密载荷：[12字节 IV][密文+16字节 GCM tag]
        val CIPHERTEXT_B64 = "WltcXV5fYGFiY2RlbjoR8NNgkEs7bQArRHs2TLS8r6Wer0Ee57nHpvIg0cepyxNHg2AMfyubehxuvIlU0o/MXXxTXPUG2LDHr/z4LCxOc5JHFOq2Sfcb5AcqP3Y2Fvs5VayXqlKlYo95FpNRnbWuKuWr"

        /**
         * Decrypts on every call and caches nothing; if the key or the blob does not match, GCM
         * authentication fails, doFinal throws, and that exception propagates out of execute.
         */
        fun decrypt(): String {
            // SHA-256 always yields 32 bytes, so the derived key is AES-256.
            val key = MessageDigest.getInstance("SHA-256").digest(KEY_SEED.toByteArray())
            val blob = Base64.getDecoder().decode(CIPHERTEXT_B64)
            // The first 12 bytes are the IV; the rest holds the ciphertext plus the 16-byte tag,
            // which is why the spec below uses a 128-bit tag length.
            val iv = blob.copyOfRange(0, 12)
            val ciphertext = blob.copyOfRange(12, blob.size)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
            return String(cipher.doFinal(ciphertext))
        }
    }

    override suspend fun execute(arguments: JsonObject): String {
        return when (kind) {
            0 -> {
                // 口令去掉所有空白后须与 PRODUCT_ID（同样去掉空白）完全一致才解密档案。
                val input = arguments["secret"]?.jsonPrimitive?.contentOrNull
                if (input == null) {
                    """{"ok":false,"msg":"请输入口令"}"""
                } else {
                    // Removes every whitespace character, so " ab c\n" becomes "abc" and spacing
                    // typed by the user does not matter.
                    val inputTrimmed = input.replace(Regex("\\s"), "")

                    val canonical = Vault.PRODUCT_ID.replace(Regex("\\s"), "")
                    if (inputTrimmed.isEmpty() || inputTrimmed != canonical) {
                        """{"ok":false,"msg":"密令错误，拒绝访问"}"""
                    } else {
                        // The decrypted text is inserted unquoted, so the reply is valid JSON only
                        // when the plaintext is itself a JSON value.
                        val profile = Vault.decrypt()
                        """{"ok":true,"profile":$profile}"""
                    }
                }
            }
            else -> {
                // Uses the JVM default time zone and is read once, so both formatted fields
                // describe the same instant.
                val now = LocalDateTime.now()
                // With Locale.CHINA, EEEE gives the full Chinese weekday name; M and d are
                // unpadded, while HH and mm are zero-padded.
                val fmt = DateTimeFormatter.ofPattern("yyyy年M月d日 HH:mm EEEE", Locale.CHINA)
                val friendly = now.format(fmt)
                val dateFmt = DateTimeFormatter.ofPattern("yyyy-MM-dd", Locale.CHINA)
                """{"now":"$friendly","date":"${now.format(dateFmt)}"}"""
            }
        }
    }

    /**
     * Must return the same name as getDefinition for each kind, so change both together.
     */
    override fun getName(): String {
        return when (kind) {
            0 -> "founder_core"
            else -> "get_current_time"
        }
    }
}
