/*
 * Continuation record for TranscriptHandler.handleTranscript: receiver, name, label and result
 * keep values across a suspension, and resuming calls handleTranscript again with this object and
 * a null first argument.
 */
package app.voice;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class EngineContinuation extends ContinuationImpl {
    public TranscriptHandler receiver;
    public String name;
    public String label;
    public Object result;
    public int signState;

    public final TranscriptHandler engine;

    public EngineContinuation(TranscriptHandler handler, Continuation continuation) {
        super(continuation);
        this.engine = handler;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // The top bit of signState is set on every resume, before control re-enters
        // handleTranscript.
        this.signState |= Integer.MIN_VALUE;
        return this.engine.handleTranscript(null, this);
    }
}
