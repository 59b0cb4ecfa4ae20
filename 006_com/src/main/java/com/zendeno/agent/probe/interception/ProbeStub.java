/*
 * Declares an empty package-private class with no members.
 */
package com.zendeno.agent.probe.interception;

class ProbeStub
{
}
