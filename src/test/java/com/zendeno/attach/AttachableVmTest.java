package com.zendeno.attach;

import net.n3.nanoxml.IXMLElement;
import net.n3.nanoxml.IXMLParser;
import net.n3.nanoxml.StdXMLReader;
import net.n3.nanoxml.XMLParserFactory;
import org.junit.jupiter.api.Test;

import java.util.Collections;

import static org.junit.jupiter.api.Assertions.*;

/**
 * A JVM as a remote attach list describes it, read back into the attach classes.
 */
class AttachableVmTest
{
    private static IXMLElement parse(String xml) throws Exception
    {
        IXMLParser parser = XMLParserFactory.createDefaultXMLParser();
        parser.setReader(StdXMLReader.stringReader(xml));
        return (IXMLElement) parser.parse();
    }

    @Test
    void hotspotVmFromAttachListKeepsItsAgentFacts() throws Exception
    {
        AttachableVm vm = new AttachableVm(parse("<attachable id=\"4711\" provider=\"h\" displayName=\"MyServer\""
                + " nameWithPort=\"MyServer [4711]\" profilingPort=\"8849\" javaHome=\"/opt/jdk\""
                + " javaVmInfo=\"mixed mode, sharing\" attachVmArgs=\"-XX:-EnableDynamicAgentLoading\""
                + " javaVersion=\"11.0.2\" is64Bit=\"true\"/>"));

        assertEquals(4711, vm.getId());
        assertFalse(vm.isOpenJ9());
        assertTrue(vm.isAgentLoaded());
        assertTrue(vm.isAgentLoadable());
        assertEquals(Collections.singletonList("-XX:-EnableDynamicAgentLoading"), vm.getOptions());
        assertFalse(vm.isFilteredOut());

        AttachableVm copy = new AttachableVm(vm.toXml());
        assertEquals("MyServer [4711]", copy.getNameWithPort());
        assertEquals(8849, copy.getProfilingPort());
        assertEquals(vm.getOptions(), copy.getOptions());
        assertTrue(copy.isAgentLoadable());
    }

    @Test
    void profilerToolsAndOpenJ9VmsAreTold() throws Exception
    {
        assertTrue(new AttachableVm(parse("<attachable id=\"12\" provider=\"h\" displayName=\"bin/jpenable\"/>")).matchesFilter(false));
        assertTrue(new AttachableVm(parse("<attachable id=\"13\" displayName=\"jpenable.exe\"/>")).matchesFilter(true));

        AttachableVm openJ9 = new AttachableVm(parse("<attachable id=\"14\" provider=\"o\" displayName=\"App\"/>"));
        assertTrue(openJ9.isOpenJ9());
        assertFalse(openJ9.isAgentLoaded());
        assertEquals(Collections.emptyList(), openJ9.getOptions());
        assertEquals("o", openJ9.toXml().getAttribute("provider", null));
    }
}
