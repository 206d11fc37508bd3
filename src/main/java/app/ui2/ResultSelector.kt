package app.ui2

import scope.SelectorScope

/** Ignores the scope and returns the source's result. */
internal val ResultSelector = { _: SelectorScope, source: ResultSource -> source.result() }
