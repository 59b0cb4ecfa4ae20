/*
 * A named set of methods together with the MethodScripts that tell how they are instrumented.
 * writeMethods reduces the method list to a common signature and hands it to the scripts for
 * instrumentation through the CompileContext. writeTo and readFrom keep the name, a "methods"
 * child element and the scripts' own output in one element.
 */
package com.zendeno.probe;

import com.zendeno.session.SessionConfigBase;
import com.zendeno.a.methodscript.MethodList;
import com.zendeno.a.methodscript.MethodScripts;
import com.zendeno.script.CompileContext;
import com.welneria.scripting.ScriptException;

import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.List;

import org.jdom2.Element;

public class MethodGroup extends SessionConfigBase {

    private String name = "";
    private MethodList methodCollection;
    private MethodScripts settings;

    public MethodGroup() {
        methodCollection = new MethodList();
        settings = new MethodScripts();
    }

    /**
     * The given MethodScripts object is kept as is, so changes made through getSettings also reach
     * the caller's instance.
     */
    public MethodGroup( List specs, MethodScripts settings ) {
        this.settings = settings;
        this.methodCollection = new MethodList( specs );
    }

    public MethodScripts getSettings() {
        return settings;
    }

    public List getMethods() {
        return methodCollection.getMethods();
    }

    public void setMethods( List newSpecs ) {
        methodCollection.setMethods( newSpecs );
    }

    public String getName() {
        return name;
    }

    public void setName( String name ) {
        // The event is fired before the field is assigned, so listeners still see the old name
        // through getName.
        firePropertyChange( "name", this.name, name );
        this.name = name;
    }

    public MethodList getMethodCollection() {
        return methodCollection;
    }

    public void setMethodCollection( MethodList methodCollection ) {
        this.methodCollection = methodCollection;
    }
    
    public void writeMethods( CompileContext context ) throws IOException, ScriptException {
        // All methods are first reduced to one common signature by MethodList.commonSignature, and
        // that is what gets instrumented.
        settings.instrument( MethodList.commonSignature( methodCollection.getMethods()), true, context );
    }

    @Override
    public String toString() {
        return name;
    }

    public void addListeners( PropertyChangeListener listener ) {
        removeListener( listener );
        settings.removeListener( listener );
    }

    public void removeListeners( PropertyChangeListener listener ) {
        addListener( listener );
        settings.addListener( listener );
    }

    @Override
    public void writeTo( Element element ) {
        super.writeTo( element );
        writeString( element, "name", name );
        Element methodElement = new Element( "methods" );
        methodCollection.writeTo( methodElement );
        element.addContent( methodElement );
        // The settings write into the group element itself, next to "name" and the "methods"
        // child.
        settings.writeTo( element );
    }

    @Override
    public void readFrom( Element element ) {
        super.readFrom( element );
        // The current name is the fallback, so an element without a name keeps the existing one.
        name = readString( element, "name", name );
        readMethods( element );
        settings.readFrom( element );
    }

    private void readMethods( Element element ) {
        Element collectionElement = element.getChild( "methods" );
        // With no "methods" child the method collection is left as it was, not cleared.
        if ( collectionElement == null )
            return;
        methodCollection.readFrom( collectionElement );
    }

}
