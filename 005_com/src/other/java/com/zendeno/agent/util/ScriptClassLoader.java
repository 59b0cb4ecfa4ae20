/*
 * Defines classes with a fixed name prefix from an in-memory map of class name to bytecode, and
 * passes every other name to the inherited lookup; setByteResource must run before such a class is
 * requested.
 */
package com.zendeno.agent.util;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Map;

class ScriptClassLoader extends ClassLoader {
    
    /**
     * Null until setByteResource is called; keys are the binary class names passed to findClass.
     */
    private Map<String, byte[]> byteResourceMap;
    
    ScriptClassLoader(ClassLoader parent) {
        super(parent);
    }
    
    void setByteResource(Map<String, byte[]> byteResourceMap) {
        this.byteResourceMap = byteResourceMap;
    }
    
    @Override
    protected Class findClass(final String name) throws ClassNotFoundException {
        // loadClass reaches findClass only after the parent loader fails to find the name.
        if (name.startsWith("com.zendeno.agent.__ZendeNo_")) {
            if (byteResourceMap != null && byteResourceMap.containsKey(name)) {
                return defineClass(name, byteResourceMap.get(name));
            }
            
            // Also thrown while the map is still null, so prefixed names never reach
            // super.findClass.
            throw new ClassNotFoundException("no byte map entry for " + name + ": " + byteResourceMap);
        }
        
        return super.findClass(name);
    }
    
	// Defines the class from the given bytes inside a privileged block.
	private Class defineClass(final String name, final byte[] data) throws ClassNotFoundException {
		try {
			return AccessController.doPrivileged(new PrivilegedExceptionAction<Class>() {

				public Class run() throws ClassNotFoundException {
					return defineClass(name, data, 0, data.length);
				}
			});
		} catch (PrivilegedActionException pae) {
			// run can throw only ClassNotFoundException as a checked exception, so this cast
			// holds.
			throw (ClassNotFoundException)pae.getException();
		}
	}
}
