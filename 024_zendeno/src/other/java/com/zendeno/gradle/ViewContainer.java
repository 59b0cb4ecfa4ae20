package com.zendeno.gradle;

import groovy.lang.MetaClass;
import groovy.transform.Generated;

import java.lang.ref.SoftReference;
import java.util.Map;

import org.codehaus.groovy.reflection.ClassInfo;
import org.codehaus.groovy.runtime.ScriptBytecodeAdapter;
import org.codehaus.groovy.runtime.callsite.CallSite;
import org.codehaus.groovy.runtime.callsite.CallSiteArray;

public class ViewContainer extends ExportPartContainer {
    private static ClassInfo $staticClassInfo;
    public static transient boolean __$stMC;
    private static SoftReference $callSiteArray;

    public ViewContainer() {
        $getCallSites();
    }

    public void view(final String path, final String outFile, final Map<String, String> options) {
        $getCallSites()[0].call($getCallSites()[1].callGroovyObjectGetProperty(this), (Object)$getCallSites()[2].callConstructor(ExportPart.class, path, outFile, options));
    }

    @Generated
    public void view(final String path, final String outFile) {
        $getCallSites();
        view(path, outFile, ScriptBytecodeAdapter.createMap(new Object[]{  }));
    }

    @Override
    protected /* synthetic */ MetaClass $getStaticMetaClass() {
        if (getClass() != ViewContainer.class)
            return ScriptBytecodeAdapter.initMetaClass(this);

        ClassInfo classInfo = $staticClassInfo;
        if (classInfo == null)
            $staticClassInfo = classInfo = ClassInfo.getClassInfo(getClass());

        return classInfo.getMetaClass();
    }

    public MetaClass super$2$$getStaticMetaClass() {
        return super.$getStaticMetaClass();
    }

    // Names of the dynamic calls used by this class, indexed by call site.
    private static void $createCallSiteArray_1(String[] names) {
        names[0] = "add";
        names[1] = "exportParts";
        names[2] = "<$constructor$>";
    }

    private static CallSiteArray $createCallSiteArray() {
        String[] names = new String[3];
        $createCallSiteArray_1(names);
        return new CallSiteArray(ViewContainer.class, names);
    }

    private static CallSite[] $getCallSites() {
        CallSiteArray array;
        if ($callSiteArray == null || (array = (CallSiteArray) $callSiteArray.get()) == null) {
            array = $createCallSiteArray();
            $callSiteArray = new SoftReference<>(array);
        }
        return array.array;
    }
}
