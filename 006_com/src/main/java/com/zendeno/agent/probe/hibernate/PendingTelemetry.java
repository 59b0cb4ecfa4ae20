/*
 * Holds a query name and the int startTelemetry passes as statementType.
 */
package com.zendeno.agent.probe.hibernate;

class PendingTelemetry
{
    PendingTelemetry(String name, int count)
    {
        this.name = name;
        this.count = count;
    }

    String name;
    int count;
}
