/*
 * Gives Kryo instantiators that build objects through their no-argument constructor, trying the
 * public one first and otherwise a declared one made accessible. A failed lookup and a failed
 * construction are both reported as a KryoException naming the class.
 */
package com.zendeno.integrations.serialization

import com.esotericsoftware.kryo.KryoException
import com.esotericsoftware.kryo.util.Util
import java.lang.reflect.Constructor
import org.objenesis.instantiator.ObjectInstantiator
import org.objenesis.strategy.InstantiatorStrategy

internal class ReflectionInstantiatorStrategy : InstantiatorStrategy {
    override fun <T : Any> newInstantiatorOf(type: Class<T>): ObjectInstantiator<T> {
        try {
            val constructor =
                try {
                    type.getConstructor()
                } catch (e: Exception) {
                    // If no no-argument constructor exists, this throws too, and the catch below
                    // wraps the error.
                    type.getDeclaredConstructor().also { it.isAccessible = true }
                }
            // The constructor is looked up once per type, and every later instance reuses it.
            return ObjectInstantiator { instantiate(constructor, type) }
        } catch (e: Exception) {
            throw KryoException("Error constructing instance of class: " + Util.className(type), e)
        }
    }

    private fun <T : Any> instantiate(constructor: Constructor<T>, type: Class<T>): T {
        try {
            return constructor.newInstance()
        } catch (e: Exception) {
            throw KryoException("Error constructing instance of class: " + Util.className(type), e)
        }
    }
}
