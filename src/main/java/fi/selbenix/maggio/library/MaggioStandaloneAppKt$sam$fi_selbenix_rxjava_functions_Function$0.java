package fi.selbenix.maggio.library;

import fi.selbenix.rxjava.annotations.NonNull;
import fi.selbenix.rxjava.functions.Function;

import kotlin.jvm.functions.Function1;

/**
 * Adapts a Kotlin Function1 to the rxjava Function interface.
 */
public final class MaggioStandaloneAppKt$sam$fi_selbenix_rxjava_functions_Function$0 implements Function {

    private final Function1 function;

    public MaggioStandaloneAppKt$sam$fi_selbenix_rxjava_functions_Function$0(final Function1 function) {
        this.function = function;
    }

    @Override
    public final Object apply(@NonNull final Object object) {
        // The result and any exception from invoke pass straight through, with no cast or
        // wrapping.
        return function.invoke(object);
    }
}
