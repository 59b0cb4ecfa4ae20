/*
 * Holds a list of loaded classes as view state. The list is stored and returned as given, and is
 * null until it is set.
 */
package com.zendeno.frontend.state;

import com.zendeno.frontend.chart.LoadedClass;
import com.zendeno.frontend.heapwalker.ViewState;

import java.util.List;

public class ClassSelection extends ViewState {

    private List<LoadedClass> classes;

    public List<LoadedClass> getClasses() {
        return classes;
    }

    public void setClasses(List<LoadedClass> classes) {
        this.classes = classes;
    }
}
