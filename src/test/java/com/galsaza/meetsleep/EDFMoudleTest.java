package com.galsaza.meetsleep;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.facebook.react.bridge.ReadableMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Reads back the EDF+/BDF+ files that EDFMoudle writes: header fields, samples, annotations. */
@RunWith(RobolectricTestRunner.class)
public class EDFMoudleTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final ReactHostExample host = new ReactHostExample();

    static String text(byte[] file, int offset, int length) {
        return new String(file, offset, length, StandardCharsets.ISO_8859_1).trim();
    }

    /** The little-endian signed sample of the given width at offset. */
    static int sample(byte[] file, int offset, int width) {
        int value = file[offset + width - 1];
        for (int b = width - 2; b >= 0; b--) {
            value = value << 8 | (file[offset + b] & 0xff);
        }
        return value;
    }

    @Test
    public void saveEDFWritesEachChannelAsA512HzBdfSignal() throws Exception {
        int[] delta = new int[600];
        Arrays.setAll(delta, i -> i);
        StringBuilder json = new StringBuilder("[{\"op_code\":0,\"data\":[100,200]},{\"op_code\":1,\"data\":"
                + Arrays.toString(delta) + "},{\"op_code\":2,\"data\":[9000000,-9000000,5]}");
        for (int op = 3; op <= 10; op++) {
            json.append(",{\"op_code\":").append(op).append(",\"data\":[").append(op).append("]}");
        }
        File file = folder.newFile("sleep.json");
        Files.writeString(file.toPath(), json + ",{\"op_code\":11,\"data\":[-40000,40000,7]}]");
        String path = folder.getRoot() + "/sleep.bdf";

        Object[] answer = host.call("EDFMoudle", "saveEDF", path, file.getPath(), 0).get(0);
        assertEquals("onSuccess", answer[0]);
        assertEquals(100, ((ReadableMap) answer[1]).getInt("startTime"));
        assertEquals(200, ((ReadableMap) answer[1]).getInt("endTime"));

        byte[] f = Files.readAllBytes(new File(path).toPath());
        int ns = 12;
        int header = 256 * (ns + 1);
        assertEquals((byte) 0xff, f[0]);
        assertEquals("BIOSEMI", text(f, 1, 7));
        assertEquals(Integer.toString(header), text(f, 184, 8));
        assertEquals("BDF+C", text(f, 192, 44));
        assertEquals("2", text(f, 236, 8));
        assertEquals("12", text(f, 252, 4));
        assertEquals("delta", text(f, 256, 16));
        assertEquals("theta", text(f, 256 + 16, 16));
        assertEquals("rawdata", text(f, 256 + 10 * 16, 16));
        assertEquals("BDF Annotations", text(f, 256 + 11 * 16, 16));
        assertEquals("400", text(f, 256 + ns * 112, 8));
        assertEquals("-5", text(f, 256 + ns * 104 + 8, 8));
        assertEquals("512", text(f, 256 + ns * 216, 8));
        assertEquals("40", text(f, 256 + ns * 216 + 11 * 8, 8));

        int record = 11 * 512 * 3 + 120;
        assertEquals(10, sample(f, header + 10 * 3, 3));
        assertEquals(599, sample(f, header + record + 87 * 3, 3));
        assertEquals(0, sample(f, header + record + 88 * 3, 3));
        assertEquals(8388607, sample(f, header + 512 * 3, 3));
        assertEquals(-8388608, sample(f, header + 513 * 3, 3));
        assertEquals(-32768, sample(f, header + 10 * 512 * 3, 3));
        assertEquals(32767, sample(f, header + 10 * 512 * 3 + 3, 3));
        assertEquals("+0\u0014\u0014\u0000+0\u0014Recording starts\u0014\u0000+2\u0014Recording ends",
                text(f, header + 11 * 512 * 3, 120));
        assertEquals("+1", text(f, header + record + 11 * 512 * 3, 120));
    }

    @Test
    public void saveRawEDFWritesBytepairsAsA128HzEdfSignal() throws Exception {
        File raw = folder.newFile("raw.txt");
        // two items of 96 samples, 1 and -200 in turn: the second item ends the first record and
        // begins the second, which ends in zeros
        String item = "[" + String.join(",", Collections.nCopies(48, "0,1,255,56")) + "]";
        Files.writeString(raw.toPath(), item + "-" + item);
        String path = folder.getRoot() + "/raw.edf";

        assertArrayEquals(new Object[] {"onSuccess"},
                host.call("EDFMoudle", "saveRawEDF", path, raw.getPath(), "2023-05-06 07:08:09").get(0));

        byte[] f = Files.readAllBytes(new File(path).toPath());
        assertEquals("0", text(f, 0, 8));
        assertEquals("Startdate 06-MAY-2023 X X X", text(f, 88, 80));
        assertEquals("06.05.23", text(f, 168, 8));
        assertEquals("07.08.09", text(f, 176, 8));
        assertEquals("EDF+C", text(f, 192, 44));
        assertEquals("2", text(f, 236, 8));
        assertEquals("rawdata", text(f, 256, 16));
        assertEquals("6987", text(f, 256 + 2 * 112, 8));
        assertEquals("128", text(f, 256 + 2 * 216, 8));
        assertEquals(1, sample(f, 768, 2));
        assertEquals(-200, sample(f, 768 + 2, 2));
        assertEquals(-200, sample(f, 768 + 376 + 63 * 2, 2));
        assertEquals(0, sample(f, 768 + 376 + 64 * 2, 2));
        assertEquals("+0\u0014\u0014\u0000+0\u0014Recording starts\u0014\u0000+2\u0014Recording ends",
                text(f, 768 + 256, 120));

        host.call("EDFMoudle", "saveRawEDF", path, raw.getPath(), "not a date");
        assertEquals("01.01.22", text(Files.readAllBytes(new File(path).toPath()), 168, 8));
    }

    @Test
    public void missingOrBadDataAnswersOnErrorOnce() throws Exception {
        String path = folder.getRoot() + "/out.edf";
        File empty = folder.newFile("empty.txt");
        assertEquals("-1", host.call("EDFMoudle", "saveEDF", path, "/no/such.json", 1).get(0)[1]);
        assertEquals("-1", host.call("EDFMoudle", "saveRawEDF", path, empty.getPath(), null).get(0)[1]);
        File timeOnly = folder.newFile("time.json");
        Files.writeString(timeOnly.toPath(), "[{\"op_code\":0,\"data\":[1,2]}]");
        assertEquals("-2", host.call("EDFMoudle", "saveEDF", path, timeOnly.getPath(), 1).get(0)[1]);
        Files.writeString(timeOnly.toPath(), "[{\"op_code\":0,\"data\":[1,");
        assertEquals("-1", host.call("EDFMoudle", "saveEDF", path, timeOnly.getPath(), 1).get(0)[1]);
        Files.writeString(timeOnly.toPath(), "[{\"op_code\":0,\"data\":[1,2]},{\"op_code\":1,\"data\":[1,null]}]");
        List<Object[]> answers = host.call("EDFMoudle", "saveEDF", path, timeOnly.getPath(), 1);
        assertEquals(1, answers.size());
        assertEquals("-4", answers.get(0)[1]);
        Files.writeString(empty.toPath(), "[0,1]-[0,x]-[0,1]");
        answers = host.call("EDFMoudle", "saveRawEDF", path, empty.getPath(), null);
        assertEquals(1, answers.size());
        assertEquals("-4", answers.get(0)[1]);
    }
}
