package com.galsaza.meetsleep.edflib;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.function.IntConsumer;

/**
 * Writes a continuous EDF+ (16-bit samples) or BDF+ (24-bit samples) file with data records of one
 * second: setSampleFrequency gives a signal's samples in each record. The header goes out before
 * the first samples; after it, a signal's settings can no longer change. Annotations go into the
 * file's "EDF Annotations" / "BDF Annotations" signal, beside each record's time-keeping, when the
 * file is closed. Setters and writers answer 0 or one of the negative error codes below.
 */
public class EDFwriter {
    private static final int FILETYPE_EDFPLUS = 0;
    private static final int FILETYPE_BDFPLUS = 1;

    /** A signal index or a value out of range. */
    private static final int ERR_INVALID_ARGUMENT = -1;
    /** The header has gone out: the settings are fixed. */
    private static final int ERR_HEADER_WRITTEN = -2;
    /** A signal's physical or digital range or sample frequency makes no valid header. */
    private static final int ERR_INVALID_SIGNAL = -3;
    /** Fewer samples than the signal's sample frequency. */
    private static final int ERR_TOO_FEW_SAMPLES = -4;
    private static final int ERR_CLOSED = -5;
    private static final int ERR_IO = -6;

    private static final int MAX_SIGNALS = 512;
    /** Bytes of the annotation signal in each record: its time-keeping and the annotations. */
    private static final int ANNOTATION_BYTES = 120;
    private static final int MAX_ANNOTATION_TEXT = 40;
    private static final String[] MONTHS = {"JAN", "FEB", "MAR", "APR", "MAY", "JUN", "JUL", "AUG",
            "SEP", "OCT", "NOV", "DEC"};

    private final RandomAccessFile file;
    private final boolean bdf;
    private final int signals;
    private final int bytesPerSample;
    private final int digitalLimit;
    private final double[] physicalMaximum;
    private final double[] physicalMinimum;
    private final int[] digitalMaximum;
    private final int[] digitalMinimum;
    private final int[] sampleFrequency;
    private final String[] physicalDimension;
    private final String[] signalLabel;
    private final int[] start = new int[7];
    private final List<byte[]> annotations = new ArrayList<>();
    private boolean headerWritten;
    private boolean closed;
    private int nextSignal;
    private long records;
    private int headerBytes;
    private int recordDataBytes;

    public EDFwriter(String path, int filetype, int signals) throws IOException, EDFException {
        if (filetype != FILETYPE_EDFPLUS && filetype != FILETYPE_BDFPLUS) {
            throw new EDFException("filetype must be 0 (EDF+) or 1 (BDF+): " + filetype);
        }
        if (signals < 1 || signals > MAX_SIGNALS) {
            throw new EDFException("signals must be 1 to " + MAX_SIGNALS + ": " + signals);
        }
        this.bdf = filetype == FILETYPE_BDFPLUS;
        this.signals = signals;
        bytesPerSample = bdf ? 3 : 2;
        digitalLimit = bdf ? 8388607 : 32767;
        physicalMaximum = new double[signals];
        physicalMinimum = new double[signals];
        digitalMaximum = new int[signals];
        digitalMinimum = new int[signals];
        sampleFrequency = new int[signals];
        physicalDimension = new String[signals];
        signalLabel = new String[signals];
        Arrays.fill(physicalDimension, "");
        Arrays.fill(signalLabel, "");
        Calendar now = Calendar.getInstance();
        setStartDateTime(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DATE),
                now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND), 0);
        file = new RandomAccessFile(path, "rw");
        file.setLength(0);
    }

    /** Stores a valid value of a signal while its settings can still change. */
    private int set(int signal, boolean valid, IntConsumer store) {
        int err = closed ? ERR_CLOSED : headerWritten ? ERR_HEADER_WRITTEN
                : signal < 0 || signal >= signals || !valid ? ERR_INVALID_ARGUMENT : 0;
        if (err == 0) {
            store.accept(signal);
        }
        return err;
    }

    public int setPhysicalMaximum(int signal, double value) {
        return set(signal, number(value) != null, s -> physicalMaximum[s] = value);
    }

    public int setPhysicalMinimum(int signal, double value) {
        return set(signal, number(value) != null, s -> physicalMinimum[s] = value);
    }

    public int setDigitalMaximum(int signal, int value) {
        return set(signal, value <= digitalLimit && value >= -digitalLimit - 1, s -> digitalMaximum[s] = value);
    }

    public int setDigitalMinimum(int signal, int value) {
        return set(signal, value <= digitalLimit && value >= -digitalLimit - 1, s -> digitalMinimum[s] = value);
    }

    public int setPhysicalDimension(int signal, String dimension) {
        return set(signal, true, s -> physicalDimension[s] = dimension == null ? "" : dimension);
    }

    /** The samples of the signal in each data record of one second. */
    public int setSampleFrequency(int signal, int frequency) {
        return set(signal, frequency >= 1, s -> sampleFrequency[s] = frequency);
    }

    public int setSignalLabel(int signal, String label) {
        return set(signal, true, s -> signalLabel[s] = label == null ? "" : label);
    }

    /**
     * The recording's start: year 1985 to 2084 (the header's two-digit year), month 1 to 12, and
     * subsecond in units of 100 microseconds (0 to 9999). Out of range, nothing changes.
     */
    public int setStartDateTime(int year, int month, int day, int hour, int minute, int second,
                                int subsecond) {
        boolean valid = year >= 1985 && year <= 2084 && month >= 1 && month <= 12 && day >= 1
                && day <= new GregorianCalendar(year, month - 1, 1).getActualMaximum(Calendar.DATE)
                && hour >= 0 && hour <= 23 && minute >= 0 && minute <= 59 && second >= 0 && second <= 59
                && subsecond >= 0 && subsecond <= 9999;
        int[] value = {year, month, day, hour, minute, second, subsecond};
        return set(0, valid, s -> System.arraycopy(value, 0, start, 0, start.length));
    }

    /**
     * Writes one data record's samples, sampleFrequency of them, for the next signal; signals take
     * their turn in order. Values outside the signal's digital range are clipped.
     */
    public int writeDigitalSamples(int[] buf) {
        if (closed) {
            return ERR_CLOSED;
        }
        try {
            if (!headerWritten) {
                int err = writeHeader();
                if (err != 0) {
                    return err;
                }
            }
            if (buf == null || buf.length < sampleFrequency[nextSignal]) {
                return ERR_TOO_FEW_SAMPLES;
            }
            file.write(samples(nextSignal, buf));
            if (++nextSignal == signals) {
                file.write(Arrays.copyOf(timeKeeping(records), ANNOTATION_BYTES));
                nextSignal = 0;
                records++;
            }
            return 0;
        } catch (IOException e) {
            return ERR_IO;
        }
    }

    /**
     * Adds an annotation; onset and duration are in units of 100 microseconds from the start of
     * the recording, and a negative duration means none. Its text is cut to 40 bytes.
     */
    public int writeAnnotation(long onset, long duration, String text) {
        if (closed) {
            return ERR_CLOSED;
        }
        if (text == null) {
            return ERR_INVALID_ARGUMENT;
        }
        while (text.getBytes(StandardCharsets.UTF_8).length > MAX_ANNOTATION_TEXT) {
            text = text.substring(0, text.length() - 1);
        }
        String tal = (onset < 0 ? "-" : "+") + seconds(Math.abs(onset))
                + (duration < 0 ? "" : "\u0015" + seconds(duration)) + "\u0014" + text + "\u0014\u0000";
        annotations.add(tal.getBytes(StandardCharsets.UTF_8));
        return 0;
    }

    /**
     * Puts the annotations into the records, as many as fit in each, adding records of zero
     * samples when they don't fit in those written; an incomplete last record is left out. Then
     * completes the header with the number of data records and closes the file.
     */
    public void close() throws IOException, EDFException {
        if (closed) {
            throw new EDFException("the file is closed already");
        }
        closed = true;
        try {
            if (!headerWritten && writeHeader() != 0) {
                throw new EDFException("a signal's range or sample frequency is not set or not valid");
            }
            long recordBytes = recordDataBytes + ANNOTATION_BYTES;
            file.setLength(headerBytes + records * recordBytes);
            int next = 0;
            for (long record = 0; next < annotations.size(); record++) {
                ByteArrayOutputStream block = new ByteArrayOutputStream();
                block.write(timeKeeping(record));
                while (next < annotations.size()
                        && block.size() + annotations.get(next).length <= ANNOTATION_BYTES) {
                    block.write(annotations.get(next++));
                }
                if (record == records) {
                    file.seek(file.length());
                    for (int signal = 0; signal < signals; signal++) {
                        file.write(samples(signal, new int[sampleFrequency[signal]]));
                    }
                    records++;
                }
                file.seek(headerBytes + record * recordBytes + recordDataBytes);
                file.write(Arrays.copyOf(block.toByteArray(), ANNOTATION_BYTES));
            }
            file.seek(236);
            file.write(field(Long.toString(records), 8).getBytes(StandardCharsets.US_ASCII));
        } finally {
            file.close();
        }
    }

    private int writeHeader() throws IOException {
        recordDataBytes = 0;
        for (int i = 0; i < signals; i++) {
            if (physicalMaximum[i] == physicalMinimum[i] || digitalMaximum[i] <= digitalMinimum[i]
                    || sampleFrequency[i] < 1) {
                return ERR_INVALID_SIGNAL;
            }
            recordDataBytes += sampleFrequency[i] * bytesPerSample;
        }
        int ns = signals + 1;
        headerBytes = 256 * (ns + 1);
        String date = String.format("%02d.%02d.%02d", start[2], start[1], start[0] % 100);
        StringBuilder h = new StringBuilder();
        h.append(field(bdf ? "\u00ffBIOSEMI" : "0", 8));
        h.append(field("X X X X", 80));
        h.append(field(String.format("Startdate %02d-%s-%d X X X", start[2], MONTHS[start[1] - 1], start[0]), 80));
        h.append(field(date, 8));
        h.append(field(String.format("%02d.%02d.%02d", start[3], start[4], start[5]), 8));
        h.append(field(Integer.toString(headerBytes), 8));
        h.append(field(bdf ? "BDF+C" : "EDF+C", 44));
        h.append(field("-1", 8));
        h.append(field("1", 8));
        h.append(field(Integer.toString(ns), 4));
        String annotationLabel = bdf ? "BDF Annotations" : "EDF Annotations";
        String[][] columns = new String[10][ns];
        int[] widths = {16, 80, 8, 8, 8, 8, 8, 80, 8, 32};
        for (int i = 0; i < ns; i++) {
            boolean a = i == signals;
            columns[0][i] = a ? annotationLabel : signalLabel[i];
            columns[1][i] = "";
            columns[2][i] = a ? "" : physicalDimension[i];
            columns[3][i] = a ? "-1" : number(physicalMinimum[i]);
            columns[4][i] = a ? "1" : number(physicalMaximum[i]);
            columns[5][i] = Integer.toString(a ? -digitalLimit - 1 : digitalMinimum[i]);
            columns[6][i] = Integer.toString(a ? digitalLimit : digitalMaximum[i]);
            columns[7][i] = "";
            columns[8][i] = Integer.toString(a ? ANNOTATION_BYTES / bytesPerSample : sampleFrequency[i]);
            columns[9][i] = "";
        }
        for (int c = 0; c < columns.length; c++) {
            for (String value : columns[c]) {
                h.append(field(value, widths[c]));
            }
        }
        file.write(h.toString().getBytes(StandardCharsets.ISO_8859_1));
        headerWritten = true;
        return 0;
    }

    /** The samples, clipped to the signal's digital range, little-endian. */
    private byte[] samples(int signal, int[] buf) {
        byte[] out = new byte[sampleFrequency[signal] * bytesPerSample];
        for (int i = 0; i < sampleFrequency[signal]; i++) {
            int value = Math.max(digitalMinimum[signal], Math.min(digitalMaximum[signal], buf[i]));
            for (int b = 0; b < bytesPerSample; b++) {
                out[i * bytesPerSample + b] = (byte) (value >> (8 * b));
            }
        }
        return out;
    }

    /** The TAL that opens a record's annotation signal: the record's start in the file. */
    private byte[] timeKeeping(long record) {
        return ("+" + seconds(record * 10000 + start[6]) + "\u0014\u0014\u0000").getBytes(StandardCharsets.US_ASCII);
    }

    /** Units of 100 microseconds as seconds, with no trailing zeros in the fraction. */
    private static String seconds(long units) {
        return BigDecimal.valueOf(units, 4).stripTrailingZeros().toPlainString();
    }

    /** A physical value as it fits a header field of 8 characters, or null when it can't. */
    private static String number(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return null;
        }
        String text = BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
        int point = text.indexOf('.');
        if (text.length() > 8 && point >= 0 && point < 8) {
            text = text.substring(0, 8);
        }
        text = text.endsWith(".") ? text.substring(0, text.length() - 1) : text;
        return text.length() > 8 ? null : text;
    }

    private static String field(String value, int width) {
        StringBuilder b = new StringBuilder(value.length() > width ? value.substring(0, width) : value);
        for (int i = b.length(); i < width; i++) {
            b.append(' ');
        }
        for (int i = 0; i < b.length(); i++) {
            char c = b.charAt(i);
            if ((c < 32 || c > 126) && !(i == 0 && c == '\u00ff')) {
                b.setCharAt(i, '_');
            }
        }
        return b.toString();
    }
}
