package fi.selbenix.common.reducerstore

import fi.selbenix.rxjava.Scheduler

typealias EffectRun<A> = ((A) -> Unit) -> Unit

/**
 * An effect is a callback-taking function; each call of the callback emits one action, and it may
 * be called zero or more times.
 */
class Effect<A>(val run: EffectRun<A>) {

    fun <B> map(f: (A) -> B): Effect<B> = Effect<B> { callback -> run.invoke { a -> callback(f(a)) } }

    // Values mapped to null are dropped instead of being passed on.
    fun <B> compactMap(f: (A) -> B?): Effect<B> = Effect<B> { callback -> run.invoke { a -> f(a)?.let(callback) } }

    /**
     * Each action from this effect starts the effect that f returns for it.
     */
    fun <B> flatMap(f: (A) -> Effect<B>): Effect<B> = Effect<B> { callback -> run.invoke { a -> f(a).run.invoke(callback) } }

    // Delivers the produced actions on the given scheduler.
    fun receiveOn(scheduler: Scheduler): Effect<A> = Effect<A> { callback ->
        run.invoke { a -> scheduler.scheduleDirect { callback(a) } }
    }

    companion object {

        /**
         * Emits the value synchronously as soon as the effect is run.
         */
        fun <A> action(value: A): Effect<A> = Effect<A> { callback -> callback(value) }
    }
}
