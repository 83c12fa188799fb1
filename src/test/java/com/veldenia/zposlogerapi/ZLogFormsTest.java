package com.veldenia.zposlogerapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pos.Device;
import pos.LoggerService;

@RunWith(RobolectricTestRunner.class)
public class ZLogFormsTest {

    @Before
    public void setUp() {
        Device.arrange();
        ZLog.Companion.init(RuntimeEnvironment.getApplication());
        Device.runUntil(() -> true, 1);
        LoggerService.lines.clear();
    }

    @After
    public void tearDown() {
        ZLog.Companion.setLevel(ZLog.LEVEL_BASE);
    }

    /** The message field (and what follows it) of the line that the call sends, or null when none. */
    private static String sent(Runnable call) {
        int before = LoggerService.lines.size();
        call.run();
        Device.runUntil(() -> true, 1);
        if (LoggerService.lines.size() == before) return null;
        String line = LoggerService.lines.get(before);
        return line.split("\t", 11)[10];
    }

    @Test
    public void levelFiltersLines() {
        assertEquals(ZLog.LEVEL_BASE, ZLog.Companion.setLevel(2));
        assertEquals("kept", sent(() -> ZLog.Companion.d(2, "T", "kept")));
        assertEquals(null, sent(() -> ZLog.Companion.d(3, "T", "dropped")));
        assertThrows(IllegalArgumentException.class, () -> ZLog.Companion.setLevel(-1));
        assertEquals(2, ZLog.Companion.getLevel());
    }

    @Test
    public void eachFormCarriesItsData() {
        byte[] data = "AB\u0001".getBytes();
        assertEquals("n=5", sent(() -> ZLog.Companion.add("T", "n=%d", 5)));
        assertTrue(sent(() -> ZLog.Companion.add("T", "failed", new IllegalStateException("why")))
                .startsWith("failed\njava.lang.IllegalStateException: why\n\tat "));
        assertEquals("data" + HexDump.INSTANCE.getEOL() + HexDump.INSTANCE.dump(data, 0, 0),
                sent(() -> ZLog.Companion.add("T", "data", data)));
        String dump = sent(() -> ZLog.Companion.add("T", data));
        assertTrue(dump, dump.startsWith("00000000  41 42 01 ") && dump.endsWith("AB."));
        assertEquals("", sent(() -> ZLog.Companion.add("T", (byte[]) null)));
    }
}
