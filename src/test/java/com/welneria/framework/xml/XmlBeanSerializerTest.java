package com.welneria.framework.xml;

import org.jdom2.Element;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class XmlBeanSerializerTest
{
    @ParameterizedTest
    @EnumSource(NormalizationMode.class)
    void beanSurvivesTheRoundTrip(NormalizationMode mode)
    {
        Bean bean = new Bean();
        bean.setName("session");
        bean.setCounts(new int[] {3, 0, 7});
        bean.setTags(new ArrayList<>(List.of("a", "b")));
        bean.setFile(new File("/tmp/x.jps"));
        Bean child = new Bean();
        child.setName("child");
        bean.setChild(child);

        XmlBeanSerializer serializer = new XmlBeanSerializer(mode);
        Element element = serializer.serialize(bean);
        Bean copy = (Bean) serializer.deserialize(element.clone());

        assertEquals("session", copy.getName());
        assertArrayEquals(new int[] {3, 0, 7}, copy.getCounts());
        assertEquals(List.of("a", "b"), copy.getTags());
        assertEquals(new File("/tmp/x.jps"), copy.getFile());
        assertEquals("child", copy.getChild().getName());
    }

    public static class Bean
    {
        private String name;
        private int[] counts;
        private List<String> tags;
        private File file;
        private Bean child;

        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public int[] getCounts() { return counts; }
        public void setCounts(int[] counts) { this.counts = counts; }
        public List<String> getTags() { return tags; }
        public void setTags(List<String> tags) { this.tags = tags; }
        public File getFile() { return file; }
        public void setFile(File file) { this.file = file; }
        public Bean getChild() { return child; }
        public void setChild(Bean child) { this.child = child; }
    }
}
