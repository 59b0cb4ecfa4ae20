package com.zendeno.core.recording.parser;

import jdk.jfr.Event;
import jdk.jfr.Name;
import jdk.jfr.Recording;
import org.junit.jupiter.api.Test;
import org.openjdk.jmc.common.item.IAttribute;
import org.openjdk.jmc.common.item.IItem;
import org.openjdk.jmc.common.item.IMemberAccessor;
import org.openjdk.jmc.flightrecorder.JfrLoaderToolkit;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class EventSinkRegistryTest
{
    @Name("zendeno.test.Sample")
    static class SampleEvent extends Event
    {
        long amount;
    }

    @Test
    void recordingParsedThroughTheRegistryYieldsItsEvents() throws Exception
    {
        File file = File.createTempFile("sinks", ".jfr");
        file.deleteOnExit();
        try (Recording recording = new Recording()) {
            recording.enable(SampleEvent.class);
            recording.start();
            for (int i = 0; i < 3; i++) {
                SampleEvent event = new SampleEvent();
                event.amount = 40 + i;
                event.commit();
            }
            recording.stop();
            recording.dump(file.toPath());
        }

        EventSinkRegistry registry = new EventSinkRegistry();
        JfrLoaderToolkit.loadEvents(List.of(file), List.of(registry.parserExtension()));

        List<Object> amounts = new ArrayList<>();
        for (EventChunk chunk : registry.buildEvents()) {
            if (!chunk.getType().getIdentifier().equals("zendeno.test.Sample"))
                continue;
            IAttribute<?> amount = chunk.getType().getAttributes().stream()
                    .filter(a -> a.getIdentifier().equals("amount")).findFirst().orElseThrow();
            IMemberAccessor<?, IItem> accessor = chunk.getType().getAccessor(amount.getKey());
            for (IItem item : chunk.getEvents())
                amounts.add(accessor.getMember(item).toString());
        }
        assertEquals(List.of("40", "41", "42"), amounts);
    }
}
