/*
 * Keeps a single outcome and passes it to whichever callbacks are attached. Both settle and each
 * setter call deliver. Each delivery runs and then clears the current callbacks, so a callback
 * attached later still receives the stored outcome, and each callback runs at most once. The state
 * is plain fields; HttpHelps settles on the main thread.
 */
package com.example.tanhuos.api

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner

/**
 * Runs the executor at once; whatever it resolves or rejects reaches the callbacks that are
 * attached, before or after it settles. After the owner given to setLifecycle is destroyed
 * nothing is delivered.
 */
class Promise<T, E>(executor: (resolve: (T) -> Unit, reject: (E) -> Unit) -> Unit) {
    private var settled = false
    private var value: T? = null
    private var failure: E? = null
    /**
     * Kept apart from failure so that a rejection with a null error still counts as a rejection.
     */
    private var rejected = false
    private var onSuccess: ((T) -> Unit)? = null
    private var onError: ((E) -> Unit)? = null
    private var onFinally: (() -> Unit)? = null
    private var lifecycle: Lifecycle? = null

    init {
        executor({ settle(it, null, false) }, { settle(null, it, true) })
    }

    private fun settle(result: T?, error: E?, isError: Boolean) {
        // The first resolve or reject wins, and later calls are ignored.
        if (settled) return
        settled = true
        value = result
        failure = error
        rejected = isError
        deliver()
    }

    private fun deliver() {
        // The lifecycle is checked only at delivery time. setLifecycle itself delivers nothing, so
        // an outcome that already went out is unaffected.
        if (!settled || lifecycle?.currentState == Lifecycle.State.DESTROYED) return
        @Suppress("UNCHECKED_CAST")
        if (rejected) onError?.invoke(failure as E) else onSuccess?.invoke(value as T)
        onFinally?.invoke()
        // Cleared so a later setter call does not run an earlier callback again.
        onSuccess = null
        onError = null
        onFinally = null
    }

    fun success(callback: (T) -> Unit): Promise<T, E> {
        onSuccess = callback
        deliver()
        return this
    }

    fun error(callback: (E) -> Unit): Promise<T, E> {
        onError = callback
        deliver()
        return this
    }

    fun finally_(callback: () -> Unit): Promise<T, E> {
        onFinally = callback
        deliver()
        return this
    }

    /** The same as finally_. */
    fun finally(callback: () -> Unit): Promise<T, E> = finally_(callback)

    fun setLifecycle(owner: LifecycleOwner): Promise<T, E> {
        lifecycle = owner.lifecycle
        return this
    }
}
