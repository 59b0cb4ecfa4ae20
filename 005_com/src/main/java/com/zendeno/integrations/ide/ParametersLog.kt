/*
 * Message supplier that renders the list through its toString, for example "Using parameters [-v,
 * -x]".
 */
package com.zendeno.integrations.ide

class ParametersLog(val parameters: List<String>) : () -> String {
    fun describe(): String {
        return "Using parameters $parameters"
    }
    
    override fun invoke(): String {
        return describe()
    }
}
