package com.galsaza.meetsleep.edflib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class EDFwriterTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private EDFwriter writer(String path) throws Exception {
        EDFwriter w = new EDFwriter(path, 0, 1);
        w.setPhysicalMaximum(0, 100.0);
        w.setPhysicalMinimum(0, -100.0);
        w.setDigitalMaximum(0, 32767);
        w.setDigitalMinimum(0, -32768);
        w.setSampleFrequency(0, 4);
        return w;
    }

    private static String text(String path, int offset, int length) throws Exception {
        return new String(Files.readAllBytes(Paths.get(path)), offset, length, StandardCharsets.ISO_8859_1).trim();
    }

    @Test
    public void outOfRangeStartIsRefusedAndChangesNothing() throws Exception {
        String path = folder.getRoot() + "/start.edf";
        EDFwriter w = writer(path);
        assertEquals(0, w.setStartDateTime(2020, 2, 29, 23, 59, 58, 0));
        assertNotEquals(0, w.setStartDateTime(0, 0, 0, 0, 0, 0, 0));
        assertNotEquals(0, w.setStartDateTime(2021, 2, 29, 0, 0, 0, 0));
        assertNotEquals(0, w.setDigitalMaximum(0, 40000));
        w.writeDigitalSamples(new int[] {1, 2, 3, 4});
        w.close();
        assertEquals("29.02.20", text(path, 168, 8));
        assertEquals("23.59.58", text(path, 176, 8));
        assertEquals("32767", text(path, 256 + 2 * 128, 8));
    }

    @Test
    public void annotationsGetARecordWhenNoneWasWritten() throws Exception {
        String path = folder.getRoot() + "/short.edf";
        EDFwriter w = writer(path);
        w.writeAnnotation(0, -1, "Recording starts");
        w.writeAnnotation(15000, 5000, "Recording ends");
        w.close();
        assertEquals("1", text(path, 236, 8));
        assertEquals(768 + 8 + 120, Files.size(Paths.get(path)));
        assertEquals("+0\u0014\u0014\u0000+0\u0014Recording starts\u0014\u0000+1.5\u00150.5\u0014Recording ends",
                text(path, 768 + 8, 120));
    }

    @Test
    public void unsetSignalMakesNoFile() throws Exception {
        EDFwriter w = new EDFwriter(folder.getRoot() + "/unset.edf", 1, 2);
        assertNotEquals(0, w.writeDigitalSamples(new int[512]));
        assertThrows(EDFException.class, w::close);
        assertThrows(EDFException.class, () -> new EDFwriter(folder.getRoot() + "/bad.edf", 2, 1));
    }
}
