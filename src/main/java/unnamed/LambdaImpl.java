/*
 * Serves as the base of Kotlin suspend lambdas: a ContinuationImpl that reports a fixed arity
 * through FunctionBase and, in toString, renders itself as a lambda when it has no completion
 * continuation and as a continuation otherwise.
 */
package unnamed;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.jvm.internal.FunctionBase;
import kotlin.jvm.internal.Reflection;

public abstract class LambdaImpl extends ContinuationImpl implements FunctionBase<Object> {
    private final int arity;

    public LambdaImpl(int arity, Continuation<Object> completion) {
        super(completion);
        this.arity = arity;
    }

    @Override
    public int getArity() {
        return arity;
    }

    @Override
    public String toString() {
        String text;
        if (getCompletion() == null) {
            text = Reflection.renderLambdaToString(this); // this is lambda
        } else {
            text = super.toString(); // this is continuation
        }
        return text;
    }

    public LambdaImpl(int arity) {
        this(arity, null);
    }
}
