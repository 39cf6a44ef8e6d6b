/*
 * Covers Channel connections to localhost, messages sent through a channel, FrameworkChannelRef's
 * open and close, and channel aborts raised through Framework.abortChannel. JUnit makes a new
 * instance for each test by default, so each test gets its own calls list and never sees records
 * from another test. Abort handlers set on a Channel and Listener objects registered with
 * ChannelAborted both append to calls. That lets the abort tests check which callbacks ran and in
 * what order.
 */
package net.calvero.workspace.windowsagent.orchestrator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.calvero.workspace.windowsagent.host.Framework;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Channels to this machine, and the abort path from the native side.
 */
class ChannelTest {
    private final List<String> calls = new ArrayList<>();

    /**
     * Equality and hash depend only on the channel id, so two Listeners for one id count as the
     * same registration; aSecondRegistrationOfAnEqualListenerIsIgnored relies on that.
     */
    private class Listener implements ChannelAbortListener {
        private final long id;

        Listener (long id) {
            this.id = id;
        }

        public long getChannelId () {
            return id;
        }

        public void channelDownCallback () {
            calls.add("listener " + id);
        }

        @Override
        public boolean equals (Object other) {
            return other instanceof Listener && ((Listener) other).id == id;
        }

        @Override
        public int hashCode () {
            return Long.hashCode(id);
        }
    }

    @BeforeAll
    static void start () {
        assertTrue(MessageHandler.startService("JniTest", "com/vmware/vdi/orchestratorj/utils/JniTestService"));
    }

    /**
     * A fresh body holding a=1 for each send, which echo returns.
     */
    private static PropertyBag echoBody () {
        PropertyBag body = new PropertyBag();
        body.add("a", "1");
        return body;
    }

    @Test
    void messagesOverAChannelReachTheService () {
        // An unresolvable host yields null instead of throwing; the reserved .invalid top-level
        // name does not resolve.
        assertNull(Channel.connect("no-such-host.invalid", "Kerberos", null));

        Channel channel = Channel.connect("localhost", "Kerberos", new PropertyBag());
        assertNotNull(channel);
        PropertyBag response = new PropertyBag();
        assertEquals(MessageHandler.MsgOk, MessageHandler.SendMsg(channel, "JniTest", "echo", echoBody(), response));
        assertEquals("1", response.get("a", null));
        PropertyBag[] fragment = new PropertyBag[1];
        assertEquals(MessageHandler.MsgOk, MessageHandler.SendMsg(channel, "JniTest", "ping", null, new PropertyBag(),
                (f, c) -> fragment[0] = f, null));
        assertNotNull(fragment[0]);

        // Once the channel is closed, sends through it fail with MsgRoutingFailed and not
        // MsgError.
        channel.close();
        assertTrue(channel.isClosed());
        assertEquals(MessageHandler.MsgRoutingFailed,
                MessageHandler.SendMsg(channel, "JniTest", "ping", null, new PropertyBag()));

        FrameworkChannelRef ref = new FrameworkChannelRef();
        // init does not connect: IsChannelUp is false until Open, and a second Open still returns
        // true.
        ref.init("127.0.0.1", "Kerberos", null);
        assertFalse(ref.IsChannelUp());
        assertTrue(ref.Open());
        assertTrue(ref.Open());
        response = new PropertyBag();
        assertEquals(MessageHandler.MsgOk, ref.SendMsg("JniTest", "echo", echoBody(), response));
        assertEquals("1", response.get("a", null));
        // After Close, sends through the ref return MsgError, unlike the MsgRoutingFailed of a
        // closed Channel.
        ref.Close();
        assertFalse(ref.IsChannelUp());
        assertEquals(MessageHandler.MsgError, ref.SendMsg("JniTest", "ping", null, new PropertyBag()));
        // An empty channel list means that the second Open released the first handle and that
        // Close released the other.
        assertTrue(Framework.channels().isEmpty(), "reopening closed the earlier handle");
    }

    @Test
    void aSendWhileAnotherThreadClosesAndReopensNeverReachesAClosedHandle () {
        // A sender thread pings 2000 times while this thread closes and reopens the same ref in a
        // loop. A send must find either an open handle or none, so MsgRoutingFailed, the code for
        // a handle closed underneath it, must never show up. The results are a concurrent set
        // because only the distinct codes matter.
        FrameworkChannelRef ref = new FrameworkChannelRef();
        ref.init("localhost", "Kerberos", null);
        assertTrue(ref.Open());
        Set<Integer> results = ConcurrentHashMap.newKeySet();
        Thread sender = new Thread(() -> {
            for (int i = 0; i < 2000; i++) {
                results.add(ref.SendMsg("JniTest", "ping", null, new PropertyBag()));
            }
        });
        sender.start();
        while (sender.isAlive()) {
            ref.Close();
            ref.Open();
        }
        ref.Close();
        assertFalse(results.contains(MessageHandler.MsgRoutingFailed), results.toString());
    }

    @Test
    void anAbortReachesTheHandlerAndTheListenerOfThatIdOnly () {
        // Two channels, each with its own handler and its own listener keyed by its native id;
        // aborting the first must touch neither of the second's callbacks.
        Channel first = Channel.connect("localhost", "Kerberos", null);
        Channel second = Channel.connect("localhost", "Kerberos", null);
        first.setAbortHandler(c -> calls.add("handler " + (c == first)));
        second.setAbortHandler(c -> calls.add("second handler"));
        long firstId = first.getNativeRef();
        ChannelAborted.registerNotif(new Listener(firstId));
        ChannelAborted.registerNotif(new Listener(second.getNativeRef()));

        assertTrue(Framework.abortChannel(firstId));

        // The channel's handler runs before the listener, and the handler receives the aborted
        // channel itself, hence "handler true".
        assertEquals(List.of("handler true", "listener " + firstId), calls);
        assertTrue(first.isClosed());
        assertFalse(second.isClosed());

        // Close after the abort does nothing more; an abort of a closed channel is not heard.
        first.close();
        assertFalse(Framework.abortChannel(firstId));
        assertEquals(2, calls.size());
        second.close();
    }

    @Test
    void aHandlerSetOnAClosedChannelRunsAtOnce () {
        // calls is checked straight after setAbortHandler, so the handler on an already closed
        // channel runs synchronously on the calling thread.
        Channel channel = Channel.connect("localhost", "Kerberos", null);
        channel.close();
        channel.setAbortHandler(c -> calls.add("handler"));
        assertEquals(List.of("handler"), calls);
    }

    @Test
    void aSecondRegistrationOfAnEqualListenerIsIgnored () {
        Channel channel = Channel.connect("localhost", "Kerberos", null);
        // Registered twice and unregistered once: calls stays empty after the abort only if the
        // second, equal registration was never added, since otherwise one copy would remain and
        // fire.
        ChannelAborted.registerNotif(new Listener(channel.getNativeRef()));
        ChannelAborted.registerNotif(new Listener(channel.getNativeRef()));
        ChannelAborted.unregisterNotif(new Listener(channel.getNativeRef()));

        Framework.abortChannel(channel.getNativeRef());

        assertTrue(calls.isEmpty());
    }
}
