package app.regex

/** Provides a function that steps from a match to the next one. */
internal val NEXT: (MatchResultImpl) -> MatchResultImpl? = MatchResultImpl::nextMatch
