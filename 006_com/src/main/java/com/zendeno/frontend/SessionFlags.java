/*
 * Holds two mutable boolean flags together with the controller they belong to.
 */
package com.zendeno.frontend;

class SessionFlags {
	boolean flagOne;
	boolean flagTwo;
	final ProfilingSessionController owner;
	SessionFlags(ProfilingSessionController owner, boolean flagOne, boolean flagTwo){
		this.owner = owner;
		this.flagOne = flagOne;
		this.flagTwo = flagTwo;
	}
}
