package app.hotspot.ui

/** 解析出的一段内容：[type] 为段落类型，[text] 为其文本。 */
data class Block(val type: Int, val text: String)
