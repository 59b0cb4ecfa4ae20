package com.zendeno.core.cache;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class FileLongStoreTest
{
    @Test
    void mainKeepsWhatItDoesNotRemoveAcrossCloses() throws Exception
    {
        PrintStream saved = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true, StandardCharsets.UTF_8));
        try {
            FileLongStore.main(new String[0]);
        } finally {
            System.setOut(saved);
        }

        List<Long> printed = new ArrayList<>();
        for (String line : captured.toString(StandardCharsets.UTF_8).split("\\R"))
            if (!line.isBlank())
                printed.add(Long.parseLong(line.trim()));
        // 1..5, then 1..14 were added (a list keeps both runs); 1, 7, 8, 12 and 14 were removed while iterating
        assertEquals(List.of(2L, 3L, 4L, 5L, 2L, 3L, 4L, 5L, 6L, 9L, 10L, 11L, 13L), printed);
    }
}
