/*
 * Describes a method by name, signature and owning ClassDescriptor. Equality and hashing come only
 * from the inherited id, so name and signature never affect comparisons.
 */
package com.zendeno.integrations.data

import com.zendeno.integrations.commands.Serialize

@Serialize
public class MethodDescriptor(
        id: Long,
        @Serialize
        public val name: String,
        @Serialize
        public val signature: String,
        @Serialize
        public val classDescriptor: ClassDescriptor
) : IdObject(id) {
    public companion object {
        public val UNKNOWN: MethodDescriptor =
                com.zendeno.integrations.data.MethodDescriptor(0, "<unknown>", "()V",
                        ClassDescriptor.UNKNOWN)

        /**
         * SELF has the same class and id 0 as UNKNOWN, so the two compare equal and hash alike
         * despite their different names.
         */
        public val SELF: MethodDescriptor =
                com.zendeno.integrations.data.MethodDescriptor(0, "<self>", "()V",
                        ClassDescriptor.UNKNOWN)
    }

    override fun toString(): String {
        return "MethodDescriptor(name='$name', signature='$signature', " +
                "class=${classDescriptor.name})"
    }

    private constructor() : this(0, "", "", ClassDescriptor.UNKNOWN)
}
