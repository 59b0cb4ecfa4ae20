/*
 * Reads a probe's script settings from a nanoxml configuration element and offers static helpers
 * that reach JDOM 2 elements only by reflection, with no compile-time dependency on JDOM.
 * readSettings fills two maps: one compiled class name per property name from getPropertyNames,
 * and lists of class names per name from getScriptNames. Both hooks return null here, which skips
 * loading. getScript and getScriptClassNames then read those maps. Subclasses supply readFrom and
 * writeTo and may override the other hooks, which return null or true by default.
 */
package com.zendeno.agent.probe;

import com.zendeno.agent.session.XmlElements;
import com.zendeno.agent.session.ClassInstantiator;
import com.zendeno.agent.triggers.nanoxml.XMLElement;
import com.zendeno.agent.util.Script;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public abstract class Probe2 implements Cloneable {
    private Map<String, String> displayNames;
    private Map<String, String[]> scriptClassNames;

    /**
     * Resolved on first use from the runtime class of the first element passed, then reused, so
     * later elements must be instances of a class that declares the same methods or invoke fails.
     * Every helper is static synchronized, so the lookup and its use are serialized on the class.
     */
    private static Method getAttributeMethod;
    private static Method setAttributeMethod;
    private static Method getChildrenMethod;
    private static Method getNameMethod;
    private static Constructor<?> elementConstructor;
    private static Method addContentMethod;

    /**
     * Calls getAttributeValue(name, defaultValue) on the element. Reflective failures are rethrown
     * unchecked; an exception from the element itself arrives as the cause inside
     * InvocationTargetException.
     */
    protected static synchronized String getProperty(Object element, String name, String defaultValue) {
        if (getAttributeMethod == null) {
            try {
                getAttributeMethod = element.getClass().getMethod("getAttributeValue", String.class, String.class);
            } catch (NoSuchMethodException nsme) {
                throw new RuntimeException(nsme);
            }
        }

        try {
            return (String) getAttributeMethod.invoke(element, name, defaultValue);
        } catch (IllegalAccessException iae) {
            throw new RuntimeException(iae);
        } catch (InvocationTargetException ite) {
            throw new RuntimeException(ite);
        }
    }

    /**
     * Calls setAttribute(name, value) on the element, with failures wrapped in the same way.
     */
    protected static synchronized void setProperty(Object element, String name, String value) {
        if (setAttributeMethod == null) {
            try {
                setAttributeMethod = element.getClass().getMethod("setAttribute", String.class, String.class);
            } catch (NoSuchMethodException nsme) {
                throw new RuntimeException(nsme);
            }
        }

        try {
            setAttributeMethod.invoke(element, name, value);
        } catch (IllegalAccessException iae) {
            throw new RuntimeException(iae);
        } catch (InvocationTargetException ite) {
            throw new RuntimeException(ite);
        }
    }

    protected static synchronized void addContent(Object element, Object content) {
        if (addContentMethod == null) {
            try {
                // The parameter type is loaded by name because the method is looked up by its
                // exact signature.
                addContentMethod = element.getClass().getMethod("addContent", Class.forName("org.jdom2.Content"));
            } catch (NoSuchMethodException nsme) {
                throw new RuntimeException(nsme);
            } catch (ClassNotFoundException cnfe) {
                throw new RuntimeException(cnfe);
            }
        }

        try {
            addContentMethod.invoke(element, content);
        } catch (IllegalAccessException iae) {
            throw new RuntimeException(iae);
        } catch (InvocationTargetException ite) {
            throw new RuntimeException(ite);
        }
    }

    /**
     * Both methods come from the parent's class, and getName is then applied to each child, so the
     * children must be of that class too. Names match ignoring case, and the result is an empty
     * list when none match.
     */
    protected static synchronized List<Object> getChildrenByName(Object element, String name) {
        if (getChildrenMethod == null) {
            try {
                getChildrenMethod = element.getClass().getMethod("getChildren");
                getNameMethod = element.getClass().getMethod("getName");
            } catch (NoSuchMethodException nsme) {
                throw new RuntimeException(nsme);
            }
        }

        try {
            List<Object> result = new ArrayList<Object>();
            for (Object element2 : (List<Object>) getChildrenMethod.invoke(element)) {
                String elementName = (String) getNameMethod.invoke(element2);
                if (elementName.equalsIgnoreCase(name)) {
                    result.add(element2);
                }
            }
            return result;
        } catch (IllegalAccessException iae) {
            throw new RuntimeException(iae);
        } catch (InvocationTargetException ite) {
            throw new RuntimeException(ite);
        }
    }

    protected static synchronized Object newElement(String name) {
        if (elementConstructor == null) {
            try {
                // Builds a new org.jdom2.Element through its String constructor;
                // InstantiationException is wrapped like the other failures.
                elementConstructor = Class.forName("org.jdom2.Element").getConstructor(String.class);
            } catch (NoSuchMethodException nsme) {
                throw new RuntimeException(nsme);
            } catch (ClassNotFoundException cnfe) {
                throw new RuntimeException(cnfe);
            }
        }

        try {
            return elementConstructor.newInstance(name);
        } catch (IllegalAccessException iae) {
            throw new RuntimeException(iae);
        } catch (InvocationTargetException ite) {
            throw new RuntimeException(ite);
        } catch (InstantiationException ite) {
            throw new RuntimeException(ite);
        }
    }

    protected void loadScriptLists(XMLElement probeElement) throws IOException {
        String[] scriptListNames = getScriptNames();
        if (scriptListNames == null) {
            return;
        }

        // Rebuilt on each call, so lists from an earlier read are dropped.
        scriptClassNames = new HashMap<String, String[]>();
        for (String listName : scriptListNames) {
            XMLElement enabledElement = XmlElements.findChild(probeElement, listName);
            // A list element counts only with enabled set to true, since a missing attribute means
            // off. An entry's script counts unless it is disabled, since a missing attribute there
            // means on.
            if (enabledElement != null && enabledElement.getBooleanAttribute("enabled", false)) {
                // load the scripts for the list that are enabled
                Vector children = enabledElement.getChildren();
                List<String> scriptClasses = new ArrayList<String>();
                for (int i = 0; i < children.size(); i ++) {
                    XMLElement entryElement = (XMLElement) children.get(i);
                    // Only children named exactly "entry", matched case-sensitively, are read.
                    if (entryElement.getName().equals("entry")) {
                        XMLElement scriptElement = XmlElements.findChild(entryElement, "script");
                        if (scriptElement != null) {
                            String className = scriptElement.getStringAttribute("compiledClassName");
                            if (className != null && scriptElement.getBooleanAttribute("enabled", true)) {
                                scriptClasses.add(className);
                            }
                        }
                    }
                }
                // A list with no usable scripts is not stored, so getScriptClassNames returns null
                // for it, as for an absent list.
                if (! scriptClasses.isEmpty()) {
                    scriptClassNames.put(listName, scriptClasses.toArray(new String[scriptClasses.size()]));
                }
            }
        }
    }

    public void readSettings(XMLElement probeElement) throws IOException {
        // Single scripts load before lists; each step replaces its map only when its hook returns
        // names.
        loadScripts(probeElement);
        loadScriptLists(probeElement);
    }

    protected void loadScripts(XMLElement probeElement) throws IOException {
        String[] scriptNames = getPropertyNames();
        if (scriptNames == null) {
            return;
        }

        // Keyed by property name and holding compiled class names. A name without a child element,
        // without an enabled script child or without a class name is left out.
        displayNames = new HashMap<String, String>();
        for (String scriptName : scriptNames) {
            XMLElement scriptElement = XmlElements.findChild(probeElement, scriptName);
            if (scriptElement == null) {
                continue;
            }
            XMLElement compiledElement = XmlElements.findChild(scriptElement, "script");
            if (compiledElement == null || ! compiledElement.getBooleanAttribute("enabled", false)) {
                continue;
            }
            String className = compiledElement.getStringAttribute("compiledClassName");
            if (className != null) {
                displayNames.put(scriptName, className);
            }
        }
    }

    protected final Script getScript(String scriptName) {
        String className = getScriptClassName(scriptName);
        if (className != null) {
            try {
                // Uses the system class loader. Any failure, errors included, is printed to
                // standard error and gives null, as does a property with no stored class name.
                return ClassInstantiator.instantiateScript(className, ClassLoader.getSystemClassLoader());
            } catch (Throwable ignored) {
                System.err.println("Could not load script for probe property " + scriptName);
                ignored.printStackTrace();
            }
        }
        return null;
    }

    private String getScriptClassName(String scriptName) {
        return displayNames != null ? displayNames.get(scriptName) : null;
    }

    protected final String[] getScriptClassNames(String listName) {
        return scriptClassNames != null ? scriptClassNames.get(listName) : null;
    }

    /**
     * Returning null makes loadScriptLists do nothing.
     */
    public String[] getScriptNames() {
        return null;
    }

    /**
     * Returning null makes loadScripts do nothing.
     */
    public String[] getPropertyNames() {
        return null;
    }

    public String[] getArgumentNames(String name) {
        return null;
    }

    public String[] getSuperClassNames(String name) {
        return null;
    }

    public Class[] getArgumentTypes(String name) {
        return null;
    }

    public Class getArgumentType(String name) {
        return null;
    }

    public Class getSuperClass(String name) {
        return null;
    }

    /**
     * A null result means the script has no default text.
     */
    public String getDefaultScript(String name) {
        return null;
    }

    public boolean isRequestResolverEnabled(String name) {
        return true;
    }

    public abstract void readFrom(Object context);

    public abstract void writeTo(Object context);

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            return null;
        }
    }
}
