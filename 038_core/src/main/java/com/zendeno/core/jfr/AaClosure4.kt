/*
 * Interns names as Symbol objects. Each new name gets the counter's current value, and the counter
 * is then advanced, so repeated names share one symbol and its number.
 */
package com.zendeno.core.jfr

import com.zendeno.core.model.ClassControlObject as Symbol
import java.util.concurrent.atomic.AtomicReference

internal class AaClosure4(
    private val cache: HashMap<String, Symbol>,
    private val counter: AtomicReference<Int?>,
) : Function1<String, Symbol> {
    override fun invoke(name: String): Symbol {
        val existing = cache[name]
        if (existing != null) {
            return existing
        }
        // Each new name takes the next free number
        val identifier = counter.get()!!
        counter.set(identifier + 1)
        val symbol = Symbol(identifier, name, 2, 0)
        cache[name] = symbol
        return symbol
    }
}
