/*
 * Generic persisted list of method signatures: each element is written into its own method child
 * element, and reading rebuilds the list through the subclass's createMethod factory.
 */
package com.zendeno.viewfilter.method;

import com.zendeno.settings.PathListSupport;

import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;

public abstract class MethodCollection<T extends MethodSignature> extends PathListSupport {

    private List<T> methods = new ArrayList();

    /**
     * Factory used by readSettings to make an empty element before it loads its attributes.
     */
    public abstract T createMethod();

    /**
     * Returns the signature every method shares, or null when the list is empty or two signatures
     * differ; e.g. two methods with (I)V give (I)V.
     */
    public static String commonSignature(List<? extends MethodSignature> methods) {
        String sig = null;
        for (MethodSignature ms : methods) {
            if (sig == null) {
                sig = ms.getSignature();
            } else {
                if (!sig.equals(ms.getSignature())) {
                    return null;
                }
            }
        }
        return sig;
    }

    public List<T> getMethods() {
        return methods;
    }

    public void setMethods(List<T> methods) {
        this.methods = methods;
    }

    @Override
    public void writeSettings(Element element) {
        super.writeSettings(element);
        for (MethodSignature ms : methods) {
            Element el = new Element("method");
            ms.writeSettings(el);
            element.addContent(el);
        }
    }

    @Override
    public void readSettings(Element element) {
        super.readSettings(element);
        methods.clear();
        for (Element el : (List<Element>) element.getChildren("method")) {
            T ms = createMethod();
            ms.readSettings(el);
            methods.add(ms);
        }
    }

}
