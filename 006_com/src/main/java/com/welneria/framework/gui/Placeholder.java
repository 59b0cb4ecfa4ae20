/*
 * Package-private class with no fields, methods or constructors of its own.
 */
package com.welneria.framework.gui;

class Placeholder {
	
}
