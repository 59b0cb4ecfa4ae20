/*
 * Empty package-private class with no fields or methods of its own.
 */
package com.zendeno.core.comm.response;

class Chunk {

}
