/*
 * Hook that adds implemented interfaces and extra methods to a generated eval class, given eval's
 * return and parameter types.
 */
package com.welneria.codeeditor.completion;

import java.util.List;

public interface MethodGenerator {

    public Class[] getInterfaces();

    public boolean supportsVarargs();

    void appendMethod(StringBuilder code, String eval_name, ClassWrapper returnType, List<ClassWrapper> parameterTypes);

}
