package com.zendeno.core.mapping;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class ProguardMappingTest
{
    @Test
    void mapsObfuscatedNamesBackToTheOriginals(@TempDir Path dir) throws Exception
    {
        File mappingFile = dir.resolve("mapping.txt").toFile();
        Files.writeString(mappingFile.toPath(),
                "com.acme.Main -> a.b:\n" +
                "    int count -> a\n" +
                "    1:5:void run(com.acme.Main,int) -> a\n" +
                "    6:8:int size() -> b\n" +
                "com.acme.Other -> a.c:\n" +
                "    java.lang.String name -> a\n", StandardCharsets.UTF_8);

        RecordingWriter mapping = new ProguardMapping(mappingFile);
        try {
            assertTrue(mapping.isEnabled());
            assertTrue(mapping.hasChecksum());
            assertEquals("com.acme.Main", mapping.deobfuscate("a.b"));
            assertEquals("[Lcom.acme.Other", mapping.deobfuscate("[La.c"));
            assertEquals("x.Unknown", mapping.deobfuscate("x.Unknown"));

            assertEquals("run", mapping.findSourceMethod("a.b", true, "a", 3));
            assertEquals("size", mapping.findSourceMethod("com.acme.Main", false, "b", 7));

            ResolvedName resolved = mapping.findMethodSignature("a.b", true, "a", "(La/b;I)V");
            assertEquals("run", resolved.getNewName());
            assertEquals("(Lcom/acme/Main;I)V", resolved.getNewDescriptor());

            assertEquals("count", mapping.findFieldName("a.b", true, "a"));
            assertEquals("name", mapping.findFieldName("a.c", true, "a"));
        } finally {
            mapping.close();
        }
    }
}
