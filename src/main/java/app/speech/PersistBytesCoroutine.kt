/*
 * Sends each finalChannel chunk to requestFinal, stopping once session no longer equals sid.
 */
package app.speech

suspend fun AsrClient.persistBytes(sid: Long) {
    for (bytes in finalChannel) {
        if (sid != session) return
        requestFinal(bytes, sid)
    }
}
