/*
 * Describes a class by name, lambdaStart and lambdaContiguous. Equality is by id, inherited from
 * IdObject, and toString shows only the name.
 */
package com.zendeno.integrations.data

import com.zendeno.integrations.commands.Serialize

@Serialize
public class ClassDescriptor(
        id: Long,
        @Serialize
        public val name: String,
        @Serialize
        public val lambdaStart: Int,
        @Serialize(2)
        public val lambdaContiguous: Boolean
) : IdObject(id) {
    public companion object {
        /**
         * Uses id 0 and lambdaStart -1, so it equals any other ClassDescriptor with id 0.
         */
        public val UNKNOWN: ClassDescriptor =
                com.zendeno.integrations.data.ClassDescriptor(0, "unknown", -1, true)
    }

    override fun toString(): String {
        return "ClassDescriptor(name='$name')"
    }

    private constructor() : this(0, "", 0, true)
}
