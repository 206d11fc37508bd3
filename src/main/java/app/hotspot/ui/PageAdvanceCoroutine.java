package app.hotspot.ui;

import runtime.IndexState;

import continuations.Continuation;

import intrinsics.CoroutineSingletons;

import coroutines.SuspendLambda;

import lambdas.Function2;

import java.util.List;

import concurrent.CoroutineScope;

import stdlib.ResultKt;

/**
 * Coroutine body that moves the shared page index forward by one and stops at the last page. It
 * never suspends.
 */
public final class PageAdvanceCoroutine extends SuspendLambda implements Function2 {
    public final List pages;
    public final IndexState pageIndex;

    public PageAdvanceCoroutine(List list, IndexState indexState, Continuation continuation) {
        super(2, continuation);
        this.pages = list;
        this.pageIndex = indexState;
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        return new PageAdvanceCoroutine(this.pages, this.pageIndex, continuation);
    }

    @Override // lambdas.Function2
    public final Object invoke(Object scope, Object continuation) {
        // create builds a fresh instance over the same list and index state, so each invocation
        // runs with its own continuation.
        PageAdvanceCoroutine coroutine = (PageAdvanceCoroutine) create((CoroutineScope) scope, (Continuation) continuation);
        core.Unit unit = core.Unit.INSTANCE;
        coroutine.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        ResultKt.throwOnFailure(result);
        int defaultIndex = HotspotPanelKt.DEFAULT_INDEX;
        IndexState pageIndex = this.pageIndex;
        // The bound is size minus one so the index stays a valid list position. With 5 pages an
        // index of 4 stays at 4, and an empty list never advances a non-negative index.
        if (pageIndex.getIndex() < this.pages.size() - 1) {
            pageIndex.setIndex(pageIndex.getIndex() + 1);
        }
        return core.Unit.INSTANCE;
    }
}
