/*
 * Mutable per-request record of nesting depth, status code, payload, description and interception
 * ids; reset restores defaults except depth and errorCount, which ServletProbe counts itself.
 */
package com.zendeno.agent.probe.hooks;

public class RequestState 
{
    RequestPayloadInfo payload;
    
    public long urlInterception;
    
    int statusCode = 200;
    
    public long interception;

    int depth;

    int errorCount;

    String description;

    public RequestState() {
    }

    public void reset() 
    {
        this.payload = null;
        this.urlInterception = 0L;
        this.description = null;
        this.statusCode = 200;
        this.interception = 0L;
    }
}
