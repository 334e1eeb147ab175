/*
 * Wraps a Kotlin Function1 as the Function interface from fi.selbenix.rxjava.functions; apply
 * hands its argument to invoke and returns whatever invoke returns.
 */
package fi.selbenix.maggio.library.news;

import fi.selbenix.rxjava.annotations.NonNull;
import fi.selbenix.rxjava.functions.Function;

import kotlin.jvm.functions.Function1;

public final class MergeCallerFunctionAdapter implements Function {
    private final Function1 function;

    public MergeCallerFunctionAdapter(Function1 function) {
        this.function = function;
    }

    @Override
    public final Object apply(@NonNull Object obj) {
        return this.function.invoke(obj);
    }
}
