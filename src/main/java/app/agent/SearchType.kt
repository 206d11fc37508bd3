package app.agent

/** What the current search looks for; the big screen shows music and video results in their own panels. */
enum class SearchType { WEB, MUSIC, VIDEO }
