/*
 * Declares an empty class with no state or members.
 */
package com.zendeno.integrations.ide

class Holder()
