package com.welneria.base.compile.root;

/**
 * Supplies the JDK that scripts are compiled against.
 */
public interface RootProvider {

    RootDir getRootDir();
}
