/*
 * Describes a method by name, signature string and owning ClassDescriptor, all marked for
 * serialization; toString prints only the owning class's name, not its whole descriptor.
 */
package com.zendeno.integrations.data

import com.zendeno.integrations.commands.Serialize

@Serialize
class MethodDescriptor(
        id: Long,
        @Serialize val name: String,
        @Serialize val signature: String,
        @Serialize val classDescriptor: ClassDescriptor
) : IdObject(id) {
    @Suppress("UNUSED")
    private constructor() : this(0, "", "", ClassDescriptor.UNKNOWN)

    override fun toString(): String {
        return "MethodDescriptor(name='$name', signature='$signature', class=${classDescriptor.name})"
    }

    companion object {
        val UNKNOWN = MethodDescriptor(0, "<unknown>", "()V", ClassDescriptor.UNKNOWN)
        /**
         * SELF differs from UNKNOWN only in its name; both use id 0, the "()V" signature and the
         * unknown class.
         */
        val SELF = MethodDescriptor(0, "<self>", "()V", ClassDescriptor.UNKNOWN)
    }
}
