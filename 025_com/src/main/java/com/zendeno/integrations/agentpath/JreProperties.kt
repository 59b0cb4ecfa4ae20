/*
 * Holds whether a JRE is 64-bit and whether it is IBM or OpenJ9.
 */
package com.zendeno.integrations.agentpath

class JreProperties (val arch64Bit:Boolean, val ibm:Boolean)
