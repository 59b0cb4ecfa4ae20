/*
 * Checked exception that carries only a message and no cause.
 */
package com.welneria.codegen;

public class CodegenException extends Exception {
    public CodegenException(String message) {
        super(message);
    }
}
