/*
 * Consumer that adds each received string to the list; with a null list, input is dropped.
 */
package com.zendeno.integrations.ide

class ListAppender(private val list: MutableList<String>?) : (String) -> Unit {
    
    override fun invoke(t: String) {
        list?.add(t)
    }
}
