package com.zendeno.core.primitives;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.TreeSet;

import static org.junit.jupiter.api.Assertions.*;

class TempFileLongSetTest
{
    @Test
    void mainKeepsTheValuesItDoesNotRemove() throws Exception
    {
        PrintStream saved = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true, StandardCharsets.UTF_8));
        try {
            TempFileLongSet.main(new String[0]);
        } finally {
            System.setOut(saved);
        }

        Set<Long> printed = new TreeSet<>();
        for (String line : captured.toString(StandardCharsets.UTF_8).split("\\R")) {
            if (!line.isBlank()) {
                assertTrue(printed.add(Long.parseLong(line.trim())), "printed twice: " + line);
            }
        }
        // 1..14 were added across two closes; 1, 7, 8, 12 and 14 were removed while iterating
        assertEquals(new TreeSet<>(Set.of(2L, 3L, 4L, 5L, 6L, 9L, 10L, 11L, 13L)), printed);
    }
}
