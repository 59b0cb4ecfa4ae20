/*
 * Identifies a class by id and name plus two lambda-related fields, all marked for serialization;
 * UNKNOWN, with lambdaStart -1, acts as a placeholder.
 */
package com.zendeno.integrations.data

import com.zendeno.integrations.commands.Serialize

@Serialize
class ClassDescriptor(id: Long, @Serialize val name: String, @Serialize val lambdaStart: Int, @Serialize(2) val lambdaContiguous: Boolean) : IdObject(id) {
    @Suppress("UNUSED")
    private constructor() : this(0, "", 0, true)

    override fun toString(): String {
        return "ClassDescriptor(name='$name')"
    }

    companion object {
        val UNKNOWN = ClassDescriptor(0, "unknown", -1, true)
    }
}
