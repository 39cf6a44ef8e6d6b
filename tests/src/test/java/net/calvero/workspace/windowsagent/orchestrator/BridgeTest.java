/*
 * Exercises MessageHandler end to end: services are started by slash-separated class path or by
 * class reference, then sent messages, posted to and broadcast to, and their result codes and
 * Error texts are checked. JniTestService answers commands such as echo, nest, wait and the junk
 * family. The local Recorder service turns broadcasts into lines on a shared queue, which the
 * broadcast test polls. All services are started once in start, so every test sees the same
 * running instances. The last test covers sysmsg, which reads the log4j NDC and writes EVENT and
 * FATAL lines to stderr.
 */
package net.calvero.workspace.windowsagent.orchestrator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.vdi.orchestratorj.utils.JniTestService;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import net.calvero.workspace.windowsagent.host.Framework;

import org.apache.log4j.NDC;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Service hosting, messaging, the native log and JniTestService, through MessageHandler and the
 * stand-in framework.
 */
class BridgeTest {
    /** What the Recorder service's work items were handed, one line each. */
    static final BlockingQueue<String> recorded = new ArrayBlockingQueue<>(10);

    /**
     * Every lifecycle call succeeds and only the work item does anything, and only for broadcasts;
     * a SendMsg to Recorder comes back as MsgError in resultCodes.
     */
    public static class Recorder implements IService {
        public boolean Init (String name) { return true; }
        public boolean Exit () { return true; }
        public void Pause () { }
        public void Continue () { }
        public WorkItem CreateWorkItem () {
            return new WorkItem() {
                public void BroadcastHandler (String eventClass, String eventName, PropertyBag body) {
                    // Each broadcast becomes one line; the queue holds ten, and add throws
                    // IllegalStateException once it is full.
                    recorded.add("broadcast " + eventClass + "/" + eventName + " " + body);
                }
            };
        }
    }

    @BeforeAll
    static void start () {
        // Each start must return true, since the tests address these three names.
        assertTrue(MessageHandler.startService("JniTest", "com/vmware/vdi/orchestratorj/utils/JniTestService"));
        assertTrue(MessageHandler.startServiceByRef("JniTestByRef", JniTestService.class));
        assertTrue(MessageHandler.startServiceByRef("Recorder", Recorder.class));
    }

    /**
     * Reads its arguments as name, value pairs: bag("a", "1", "b", "2") adds a=1 and b=2. An odd
     * count throws ArrayIndexOutOfBoundsException when the last name looks for its value.
     */
    private static PropertyBag bag (String... nameValues) {
        PropertyBag bag = new PropertyBag();
        for (int i = 0; i < nameValues.length; i += 2) {
            bag.add(nameValues[i], nameValues[i + 1]);
        }
        return bag;
    }

    @Test
    void servicesStartedByNameAndByReferenceAnswer () {
        PropertyBag response = new PropertyBag();
        // echo copies the body into the response, so a=1 comes back.
        assertEquals(MessageHandler.MsgOk, MessageHandler.SendMsg("JniTest", "echo", bag("a", "1"), response));
        assertEquals("1", response.get("a", null));
        // A "[local]" prefix on the queue name still reaches the service started by reference.
        assertEquals(MessageHandler.MsgOk, MessageHandler.SendMsg("[local]JniTestByRef", "PING", null, new PropertyBag()));
        // A second start under a name already in use returns false, as does a class path that does
        // not resolve.
        assertFalse(MessageHandler.startService("JniTest", "com/vmware/vdi/orchestratorj/utils/JniTestService"));
        assertFalse(MessageHandler.startService("Missing", "no/such/Service"));
    }

    @Test
    void resultCodes () {
        PropertyBag response = new PropertyBag();
        // An unknown queue gives MsgNoQueueHandler, while a known service that fails the message
        // gives MsgError.
        assertEquals(MessageHandler.MsgNoQueueHandler, MessageHandler.SendMsg("Nobody", "ping", null, response));
        assertEquals(MessageHandler.MsgError, MessageHandler.SendMsg("Recorder", "ping", null, response));

        assertEquals(MessageHandler.MsgError, MessageHandler.SendMsg("JniTest", "bogus", null, response));
        // formatError writes the code's name and number and then the response's Error text, so
        // MsgError becomes "MsgError (1): " followed by that text.
        assertEquals("MsgError (1): Unknown message: bogus", response.formatError(MessageHandler.MsgError));

        // A fresh response for each case keeps an Error left by the previous call from satisfying
        // the next assertion.
        response = new PropertyBag();
        assertEquals(MessageHandler.MsgError, MessageHandler.SendMsg("JniTest", "exception", bag("message", "boom"), response));
        // An exception thrown inside the service comes back under Error as its class name and
        // message.
        assertEquals("java.lang.IllegalArgumentException: Deliberate exception:boom", response.get("Error", null));

        response = new PropertyBag();
        // Without a Timeout value, wait refuses at once instead of blocking.
        assertEquals(MessageHandler.MsgError, MessageHandler.SendMsg("JniTest", "wait", null, response));
        assertEquals("Must specify timeout", response.get("Error", null));

        // While the service is paused, messages fail with Error "Paused"; unpausing lets ping
        // through again.
        Framework.pause("JniTestByRef", true);
        assertEquals(MessageHandler.MsgError, MessageHandler.SendMsg("JniTestByRef", "ping", null, response));
        assertEquals("Paused", response.get("Error", null));
        Framework.pause("JniTestByRef", false);
        assertEquals(MessageHandler.MsgOk, MessageHandler.SendMsg("JniTestByRef", "ping", null, new PropertyBag()));
    }

    @Test
    void nestPassesResultsBack () {
        PropertyBag response = new PropertyBag();
        // NestedHint picks the message that nest sends on; with echo, the x=1 from the body comes
        // back in the outer response.
        assertEquals(MessageHandler.MsgOk, MessageHandler.SendMsg("JniTest", "nest", bag("NestedHint", "echo", "x", "1"), response));
        assertEquals("1", response.get("x", null));

        response = new PropertyBag();
        // When NestedQueue names an unknown queue, the inner MsgNoQueueHandler comes back as the
        // outer Error, and the outer code is MsgError.
        assertEquals(MessageHandler.MsgError,
                MessageHandler.SendMsg("JniTest", "nest", bag("NestedHint", "ping", "NestedQueue", "Nobody"), response));
        assertEquals("MsgNoQueueHandler (3)", response.get("Error", null));
    }

    @Test
    void postAndBroadcastReachTheWorkItem () throws Exception {
        // The broadcast reaches Recorder's work item asynchronously, so the test waits up to five
        // seconds on the queue; PropertyBag's toString prints the body as [k=v].
        MessageHandler.BroadcastMsg("Events", "changed", bag("k", "v"));
        assertEquals("broadcast Events/changed [k=v]", recorded.poll(5, TimeUnit.SECONDS));

        // PostMsg returns before the service acts, so the loop polls getjunk every 20 ms, up to
        // 100 times, until the response is no longer empty.
        MessageHandler.PostMsg("JniTestByRef", "addjunk", bag("x", "1"));
        PropertyBag response = new PropertyBag();
        for (int i = 0; i < 100 && response.size() == 0; i++) {
            Thread.sleep(20);
            MessageHandler.SendMsg("JniTestByRef", "getjunk", null, response);
        }
        assertEquals("[junk=[x=1]]", response.toString());
    }

    @Test
    void fragmentCarriesResponseAndContext () {
        Object context = new Object();
        PropertyBag[] fragment = new PropertyBag[1];
        Object[] seen = new Object[1];
        // This overload also hands a response fragment to the callback, together with the context
        // object passed last.
        int result = MessageHandler.SendMsg("JniTest", "echo", bag("a", "1"), new PropertyBag(), (f, c) -> {
            fragment[0] = f;
            seen[0] = c;
        }, context);
        assertEquals(MessageHandler.MsgOk, result);
        assertEquals("1", fragment[0].get("a", null));
        // assertSame checks that the context is the very object passed in.
        assertSame(context, seen[0]);
    }

    @Test
    void junkRules () {
        PropertyBag response = new PropertyBag();
        // clearjunk first, so the sizes below depend only on the two items added here and not on
        // junk left by other tests.
        MessageHandler.SendMsg("JniTest", "clearjunk", null, response);
        MessageHandler.SendMsg("JniTest", "addjunk", bag("a", "1"), response);
        MessageHandler.SendMsg("JniTest", "addjunk", bag("b", "2"), response);
        response = new PropertyBag();
        // The expected size of 8 follows from the two items added just before.
        MessageHandler.SendMsg("JniTest", "duplicatejunk", bag("count", "3"), response);
        assertEquals(8, response.getInt("size", 0));

        response = new PropertyBag();
        MessageHandler.SendMsg("JniTest", "sizejunk", bag("items", "2", "subitems", "3"), response);
        assertEquals(2, response.getInt("size", 0));
        response = new PropertyBag();
        MessageHandler.SendMsg("JniTest", "getjunk", null, response);
        // getBag reads the junk back as a nested PropertyBag, whose size is the number of entries.
        assertEquals(3, response.getBag("junk").size());
    }

    @Test
    void sysmsgCarriesTheNdc () {
        // Stderr is redirected by hand; the finally block clears the NDC too, so later tests do
        // not inherit a and b.
        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setErr(new PrintStream(captured, true));
        try {
            // With an empty NDC, getNDC returns null. With entries, it joins them with a NUL
            // character by default, or with the separator given.
            assertNull(sysmsg.getNDC());
            NDC.push("a");
            NDC.push("b");
            assertEquals("a\0b", sysmsg.getNDC());
            assertEquals("a/b", sysmsg.getNDC("/"));
            sysmsg.event("hello");
            sysmsg.fatalerror("down");
            // Writing through sysmsg leaves the depth at 2: it reads the stack without popping it.
            assertEquals(2, NDC.getDepth());
        } finally {
            NDC.clear();
            System.setErr(err);
        }
        // event and fatalerror add EVENT and FATAL and show the context as (a, b), the same form
        // the appender uses.
        assertEquals("EVENT (a, b) hello\nFATAL (a, b) down\n", captured.toString());
    }
}
