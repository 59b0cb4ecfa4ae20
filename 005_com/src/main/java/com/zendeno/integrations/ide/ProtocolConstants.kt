/*
 * Holds one compile-time string constant naming a protocol.
 */
package com.zendeno.integrations.ide

object ProtocolConstants {

    /**
     * Being const, the value is inlined wherever it is referenced.
     */
    const val protocol = "zendeno-ide"

}
