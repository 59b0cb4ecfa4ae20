package com.welneria.codeeditor.analysis;

import java.util.List;

/**
 * The imports a script needs after an edit, as qualified names without the "import" keyword.
 */
public class EditList {

    private final List<String> imports;

    public EditList(List<String> imports) {
        this.imports = List.copyOf(imports);
    }

    public List<String> getImports() {
        return imports;
    }

    @Override
    public String toString() {
        return imports.toString();
    }
}
