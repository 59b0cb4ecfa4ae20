/*
 * Lazy value with double-checked locking that can be cleared with reset, so the next read runs the
 * initializer again, or overwritten directly through var delegation.
 */
package com.zendeno.integrations.idea.util

import java.io.Serializable
import kotlin.reflect.KProperty

/**
 * Holds the marker for a [SynchronizedLazy] whose value has not been computed yet.
 */
private class LazyDefaults private constructor() {
    internal object Uninitialized
}

class SynchronizedLazy<T>(private val initializer: () -> T) : Serializable, Lazy<T> {

    /**
     * Volatile, so a value written under the lock is seen by the unlocked fast path in value.
     */
    @Volatile
    private var _value: Any? = LazyDefaults.Uninitialized

    fun reset() {
        _value = LazyDefaults.Uninitialized
    }

    override val value: T
        get() {
            val _v1 = _value
            if (_v1 !== LazyDefaults.Uninitialized) {
                @Suppress("UNCHECKED_CAST")
                return _v1 as T
            }

            // Rechecking under the lock means only one thread runs the initializer per
            // uninitialized state; if initializer throws, the marker stays in place and the next
            // read retries.
            return synchronized(this) {
                val _v2 = _value
                if (_v2 !== LazyDefaults.Uninitialized) {
                    @Suppress("UNCHECKED_CAST") (_v2 as T)
                } else {
                    val typedValue = initializer()
                    _value = typedValue
                    typedValue
                }
            }
        }

    override fun isInitialized(): Boolean = _value !== LazyDefaults.Uninitialized

    override fun toString(): String = if (isInitialized()) value.toString() else "Lazy value not initialized yet."

    /**
     * Enables var delegation; a value stored this way counts as initialized.
     */
    operator fun setValue(thisRef: Any, property: KProperty<*>, newValue: T) {
        _value = newValue
    }
}
