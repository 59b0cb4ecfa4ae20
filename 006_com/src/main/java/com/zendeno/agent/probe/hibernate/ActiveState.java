/*
 * Current entity operation's target and payload; set clears completed and leaves nested unchanged.
 */
package com.zendeno.agent.probe.hibernate;

class ActiveState
{
    Object target;
    OperationPayload payload;
    boolean completed;
    boolean nested;

    public void set(Object target, OperationPayload payload)
    {
        this.target = target;
        this.payload = payload;
        completed = false;
    }
}
