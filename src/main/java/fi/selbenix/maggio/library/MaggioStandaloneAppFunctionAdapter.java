/*
 * Bridges a Kotlin Function1 to the rxjava Function interface: apply forwards each object to
 * invoke and returns its result unchanged, with no casting or checks.
 */
package fi.selbenix.maggio.library;

import fi.selbenix.rxjava.annotations.NonNull;
import fi.selbenix.rxjava.functions.Function;

import kotlin.jvm.functions.Function1;

public final class MaggioStandaloneAppFunctionAdapter implements Function {

    private final Function1 function;

    public MaggioStandaloneAppFunctionAdapter(final Function1 function) {
        this.function = function;
    }

    @Override
    public final Object apply(@NonNull final Object object) {
        return function.invoke(object);
    }
}
