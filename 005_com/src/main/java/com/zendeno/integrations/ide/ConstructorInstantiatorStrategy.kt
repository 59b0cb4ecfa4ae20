/*
 * Builds objects for Kryo through a no-argument constructor, looked up once per class and reused
 * for every instance.
 */
package com.zendeno.integrations.ide

import com.esotericsoftware.kryo.KryoException
import com.esotericsoftware.kryo.util.Util
import java.lang.reflect.Constructor
import org.objenesis.instantiator.ObjectInstantiator
import org.objenesis.strategy.InstantiatorStrategy

internal class ConstructorInstantiatorStrategy : InstantiatorStrategy {
    override fun <T : Any> newInstantiatorOf(type: Class<T>): ObjectInstantiator<T> {
        val constructor = try {
            try {
                // A public constructor is tried first; if absent, a declared private or protected
                // one is opened with isAccessible.
                type.getConstructor()
            } catch (e: Exception) {
                type.getDeclaredConstructor().apply {
                    isAccessible = true
                }
            }
        } catch (e: Exception) {
            // Classes with no no-argument constructor fail here, when the instantiator is
            // requested, not later on first use.
            throw KryoException("Error constructing instance of class: " + Util.className(type), e)
        }
        return ObjectInstantiator { instantiate(constructor, type) }
    }

    private fun <T : Any> instantiate(constructor: Constructor<T>, type: Class<T>): T {
        return try {
            constructor.newInstance()
        } catch (e: Exception) {
            throw KryoException("Error constructing instance of class: " + Util.className(type), e)
        }
    }

}
