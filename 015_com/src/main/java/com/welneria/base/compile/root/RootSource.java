package com.welneria.base.compile.root;

/**
 * Holds the selection of the JDK to compile against, made from the JDK entries of type T.
 */
public interface RootSource<T> {

    void setSelectedJdk(Enum selection);

    Enum getSelectedJdk();
}
