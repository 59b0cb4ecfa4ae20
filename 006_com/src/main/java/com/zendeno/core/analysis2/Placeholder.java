/*
 * Empty package-private class that declares no fields, constructors or methods.
 */
package com.zendeno.core.analysis2;

class Placeholder {

}
