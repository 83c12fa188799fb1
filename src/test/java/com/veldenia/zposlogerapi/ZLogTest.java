package com.veldenia.zposlogerapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import pos.Device;
import pos.LoggerService;

/** ZLog's first init in this process: its bind to the logger service, on a device with the logger alone. */
@RunWith(RobolectricTestRunner.class)
public class ZLogTest {

    @Test
    public void linesReachTheLoggerInOrderOnceBound() throws Exception {
        // arrange reads these flags, so they are set first; only the logger service is routed.
        Device.printerInstalled = false;
        Device.cardInstalled = false;
        Device.arrange();
        List<Throwable> passedOn = new ArrayList<>();
        // Set before init. The test expects ZLog's crash handling to log a crash and then hand it
        // to this handler, which records it.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> passedOn.add(e));

        ZLog.Companion.init(RuntimeEnvironment.getApplication());
        // A second library's init, before the bind completes.
        ZLog.Companion.init(RuntimeEnvironment.getApplication());
        ZLog.Companion.add("Till", "first");
        ZLog.Companion.add("Till", "second");
        // Called before the main looper has run, sendLog is expected to throw
        // IllegalArgumentException; the same call at the end of the test goes through.
        assertThrows(IllegalArgumentException.class, () -> ZLog.Companion.sendLog(Device.serialNumber));
        // Running the main looper lets the bind complete and the logger handle messages; this
        // waits up to 10 seconds for exactly two lines.
        Device.runUntil(() -> LoggerService.lines.size() == 2, 10);

        String[] first = LoggerService.lines.get(0).split("\t");
        // LoggerService prepends the client id as field 0, so the 11 fields are that id plus ten
        // ZLog fields. Fields 5 and 6 hold the calling class and method, and 8 to 10 the level,
        // tag and message.
        assertEquals(11, first.length);
        assertEquals(getClass().getName(), first[5]);
        assertEquals("linesReachTheLoggerInOrderOnceBound", first[6]);
        assertEquals("LVL0", first[8]);
        assertEquals("Till", first[9]);
        assertEquals("first", first[10]);
        // The second line arrives after the first, so the order of the add calls is kept.
        assertTrue(LoggerService.lines.get(1).endsWith("\tTill\tsecond"));

        RuntimeException crash = new RuntimeException("boom");
        // An exception left uncaught on this thread goes to the default handler, which takes the
        // crash path.
        Thread thread = new Thread(() -> {
            throw crash;
        });
        thread.start();
        thread.join();
        Device.runUntil(() -> LoggerService.lines.size() == 3, 10);
        // The crash line is expected to carry the tag crash and the exception's text.
        assertTrue(LoggerService.lines.get(2).contains("\tcrash"));
        assertTrue(LoggerService.lines.get(2).contains("java.lang.RuntimeException: boom"));
        assertEquals(Collections.singletonList(crash), passedOn);

        ZLog.Companion.sendLog(Device.serialNumber);
        File sent = new File(Device.dir, "zlog-" + Device.serialNumber + ".txt");
        // Deleted first so that runUntil only sees the file this sendLog writes. LoggerService
        // writes only this client's lines, with the id prefix dropped and each line ending in a
        // newline.
        sent.delete();
        Device.runUntil(sent::exists, 10);
        assertTrue(new String(Files.readAllBytes(sent.toPath())).contains("\tTill\tsecond\n"));
    }
}
