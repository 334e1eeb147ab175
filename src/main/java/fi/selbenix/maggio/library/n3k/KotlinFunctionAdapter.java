/*
 * Wraps a Kotlin Function1 as a fi.selbenix.rxjava Function so Kotlin lambdas fit there; apply
 * delegates to invoke.
 */
package fi.selbenix.maggio.library.n3k;

import fi.selbenix.rxjava.annotations.NonNull;
import fi.selbenix.rxjava.functions.Function;

import kotlin.jvm.functions.Function1;

public final class KotlinFunctionAdapter<I, O> implements Function<I, O> {
    private final Function1<I, O> function;

    @Override
    public final O apply(@NonNull I it) {
        return function.invoke(it);
    }

    public KotlinFunctionAdapter(Function1<I, O> function) {
        this.function = function;
    }
}
