/*
 * Checks that log4j events, once the suite's configuration is loaded, come out on stderr as a
 * numeric level, a location or a dash, the short logger name, the bracketed thread, the NDC in
 * parentheses and the message, with any exception trace on the lines after. Each test routes a
 * standard stream through captured while it logs and then compares the text line by line. The stop
 * test is ordered last because it stops the shared WSAppender instance, and that changes where
 * every later event goes.
 */
package net.calvero.workspace.windowsagent.appender;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.apache.log4j.Logger;
import org.apache.log4j.NDC;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.impl.Log4jLogEvent;
import org.apache.logging.log4j.message.SimpleMessage;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * WSAppender plugged into log4j2 by its configuration, writing to the native log.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AppenderTest {
    /**
     * Logging goes through the log4j 1.x API, and the NDC pushed through it is what the second
     * expected line shows in parentheses.
     */
    private static final Logger log = Logger.getLogger(AppenderTest.class);

    @BeforeAll
    static void configure() {
        // Runs once before any test logs, so the line format the assertions expect applies from
        // the first event.
        Configurator.initialize("ws", "wsappender.xml");
    }

    /** What the task wrote to stderr, or to stdout. */
    private static String captured(boolean stdout, Runnable task) {
        PrintStream original = stdout ? System.out : System.err;
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        PrintStream capture = new PrintStream(text, true);
        if (stdout) {
            System.setOut(capture);
        } else {
            System.setErr(capture);
        }
        try {
            task.run();
        } finally {
            if (stdout) {
                System.setOut(original);
            } else {
                System.setErr(original);
            }
        }
        return text.toString();
    }

    @Test
    void eventsReachTheNativeLog() {
        String thread = Thread.currentThread().getName();
        String lines = captured(false, () -> {
            log.info("plain");
            NDC.push("ctx");
            NDC.push("inner");
            log.warn("with context");
            // The NDC is cleared before the error call, so the error line carries no parenthesised
            // context.
            NDC.clear();
            log.error("failed", new IllegalStateException("boom"));
        });
        // The indexes follow the order of the three log calls; the error call spans a header line,
        // the exception line and at least one stack frame.
        String[] line = lines.split("\n");
        assertEquals("2 - AppenderTest [" + thread + "] plain", line[0]);
        assertEquals("3 - AppenderTest [" + thread + "] (ctx, inner) with context", line[1]);
        // Unlike the ERROR line without a throwable in the levels test, this line carries a
        // location: the lambda's frame and the file line number come before the logger name.
        assertTrue(line[2].matches("4 .*AppenderTest\\.lambda.*\\(AppenderTest\\.java:\\d+\\) AppenderTest \\[.*\\] failed"),
                line[2]);
        assertEquals("java.lang.IllegalStateException: boom", line[3]);
        assertTrue(line[4].startsWith("\tat "), line[4]);
    }

    @Test
    void levelsMapFromTraceToFatalAndOffIsDropped() {
        org.apache.logging.log4j.Logger logger = LogManager.getLogger("a.b.Levels");
        String lines = captured(false, () -> {
            // TRACE through FATAL map to 0 through 5, and logging at OFF writes nothing, so six
            // lines are expected, not seven.
            for (Level level : new Level[] { Level.TRACE, Level.DEBUG, Level.INFO, Level.WARN, Level.ERROR, Level.FATAL,
                    Level.OFF }) {
                logger.log(level, level.name());
            }
        });
        // Only the last dotted part of a.b.Levels is printed, and the replace below turns the real
        // thread name into [main], so the text matches on any thread.
        assertEquals("0 - Levels [main] TRACE\n1 - Levels [main] DEBUG\n2 - Levels [main] INFO\n"
                + "3 - Levels [main] WARN\n4 - Levels [main] ERROR\n5 - Levels [main] FATAL\n",
                lines.replace("[" + Thread.currentThread().getName() + "]", "[main]"));
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void afterStopEventsFallBackToStdout() {
        WSAppender appender = WSAppender.getInstance();
        // The second stop must not throw.
        appender.stop();
        appender.stop();
        // After stop, append prints only the thread name and the message, to stdout, with no level
        // or logger name.
        String out = captured(true, () -> appender.append(Log4jLogEvent.newBuilder().setLoggerName("x.Y")
                .setLevel(Level.INFO).setThreadName("worker").setMessage(new SimpleMessage("after stop")).build()));
        assertEquals("worker after stop\n", out);
    }
}
