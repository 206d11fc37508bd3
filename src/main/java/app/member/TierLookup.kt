package app.member

/** 按 key 查会员档位，找不到时为免费档 */
fun findTier(id: String): KeyInfo =
    KeyInfo.entries.firstOrNull { it.key == id } ?: KeyInfo.Free
