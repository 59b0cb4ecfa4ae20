/*
 * Records the first line number ASM reports for the matched method into its LineClassVisitor's
 * shared array.
 */
package com.zendeno.integrations.eclipse.launch;

import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;

class LineNumberVisitor extends MethodVisitor {

    final LineClassVisitor outer;

    LineNumberVisitor(LineClassVisitor outer, int api) {
        super(api);
        this.outer = outer;
    }

    @Override
    public void visitLineNumber(int line, Label start) {
        // The -1 check keeps the first reported line; later entries are ignored.
        if (outer.lineNumbers[0] == -1) {
            outer.lineNumbers[0] = line;
        }
    }

}
