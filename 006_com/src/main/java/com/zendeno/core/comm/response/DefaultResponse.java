/*
 * Concrete subclass of RecordResponse that adds no members or behaviour.
 */
package com.zendeno.core.comm.response;

public class DefaultResponse extends RecordResponse {

}
