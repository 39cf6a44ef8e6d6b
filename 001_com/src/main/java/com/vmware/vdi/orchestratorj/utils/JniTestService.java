/*
 * A test service for the message bus that answers requests by hint: ping, timed waits, nested
 * sends, echo, deliberate exceptions, garbage collection, and a shared junk bag that can be
 * filled, duplicated, read back, rebuilt and cleared. CreateWorkItem hands out inner work items
 * whose MessageHandler dispatches on the lower-cased hint to the private msg methods. serviceName,
 * set by Init, appears in every log line and is the default queue for nested sends. Pause makes
 * each message fail until Continue, and Exit wakes any waiting handler early so its wait reports
 * an interruption.
 */
package com.vmware.vdi.orchestratorj.utils;

import java.util.List;

import net.calvero.workspace.windowsagent.orchestrator.IService;
import net.calvero.workspace.windowsagent.orchestrator.MessageHandler;
import net.calvero.workspace.windowsagent.orchestrator.PropertyBag;
import net.calvero.workspace.windowsagent.orchestrator.PropertyItem;
import net.calvero.workspace.windowsagent.orchestrator.WorkItem;

import org.apache.log4j.Logger;

public class JniTestService implements IService {
    private static final Logger log = Logger.getLogger(JniTestService.class);

    /**
     * Shared by all work items, so every method that reads or changes it holds its monitor for the
     * whole operation.
     */
    private PropertyBag junkBag = new PropertyBag();
    /**
     * Volatile because Pause and Continue run on control calls while handlers read the flag on
     * other threads.
     */
    private volatile boolean paused = false;
    private String serviceName = null;
    private volatile boolean stopping = false;

    public void Continue() {
        paused = false;
    }

    public WorkItem CreateWorkItem() {
        return new JniTestWorkItem();
    }

    public boolean Exit() {
        // Set before notifyAll so that a sleeper woken by it sees the flag and returns false.
        stopping = true;
        synchronized (this) {
            notifyAll();
        }
        return true;
    }

    public boolean Init(String serviceName) {
        this.serviceName = serviceName;
        return true;
    }

    private boolean msgAddJunk(PropertyBag body, PropertyBag response) {
        synchronized (junkBag) {
            junkBag.addBag("junk", body);
            response.addInt("size", junkBag.size());
        }
        return true;
    }

    private boolean msgClearJunk(PropertyBag body, PropertyBag response) {
        synchronized (junkBag) {
            junkBag.clear();
            response.addInt("size", junkBag.size());
        }
        return true;
    }

    private boolean msgDuplicateJunk(PropertyBag body, PropertyBag response) {
        int count = body.getInt("count", 1);
        synchronized (junkBag) {
            // Snapshot the current items first. Each pass then re-adds copies of only the original
            // items, e.g. 3 items with count 2 gives 3 + 6 = 9. Iterating the snapshot also means
            // the loop never walks the list it is appending to.
            PropertyBag shallowCopy = new PropertyBag();
            shallowCopy.getElements().addAll(junkBag.getElements());

            for (int i = 0; i < count; i++) {
                msgEcho(shallowCopy, junkBag);
            }
            response.addInt("size", junkBag.size());
        }
        return true;
    }

    private boolean msgEcho(PropertyBag body, PropertyBag response) {
        // Appends a copy of each body item after anything already in the response. Nothing is
        // removed.
        List<PropertyItem> responseItems = response.getElements();
        for (PropertyItem item : body.getElements()) {
            responseItems.add(new PropertyItem(item));
        }
        return true;
    }

    private boolean msgException(PropertyBag body, PropertyBag response) {
        // Uses "(default)" when the body has no message. The exception leaves the handler, and its
        // finally block still logs the end.
        String msg = "Deliberate exception:" + body.get("message", "(default)");
        throw new IllegalArgumentException(msg);
    }

    // Requests a garbage collection, so that unreferenced instances with a native side
    // can be observed.
    private boolean msgGC(PropertyBag body, PropertyBag response) {
        System.gc();
        return true;
    }

    private boolean msgGetJunk(PropertyBag body, PropertyBag response) {
        synchronized (junkBag) {
            msgEcho(junkBag, response);
        }
        return true;
    }

    private boolean msgNest(PropertyBag body, PropertyBag response) {
        // With no hints in the body, this sends a "wait" back to this service's own queue.
        String hint = body.get("NestedHint", "wait");
        String queue = body.get("NestedQueue", this.serviceName);
        int result = MessageHandler
                .SendMsg(queue, hint, body, response);
        // On MsgError the nested handler has already filled the response. Any other non-OK code is
        // turned into error text here.
        switch (result) {
        case MessageHandler.MsgOk:
            return true;
        case MessageHandler.MsgError:
            return false;
        default:
            String err = response.formatError(result);
            response.setError(err);
            return false;
        }
    }

    private boolean msgSizeJunk(PropertyBag body, PropertyBag response) {
        // The defaults build 1024 bags of 1024 pairs, over a million pairs. Clearing first means
        // the size reported covers only the new items.
        int subItems = body.getInt("subitems", 1024);
        int items = body.getInt("items", 1024);

        synchronized (junkBag) {
            junkBag.clear();

            for (int i = 0; i < items; i++) {
                PropertyBag subBag = new PropertyBag();
                for (int j = 0; j < subItems; j++) {
                    // new String gives each pair its own objects instead of shared literals.
                    subBag.add(new String("item"), new String("value"));
                }
                junkBag.addBag(new String("junk"), subBag);
            }

            response.addInt("size", junkBag.size());
        }
        return true;
    }

    private boolean msgWait(PropertyBag body, PropertyBag response) {
        int timeout = body.getInt("Timeout", 0);
        // Zero, which is also the default, is rejected because wait(0) would block until notified
        // rather than time out.
        if (timeout == 0) {
            response.setError("Must specify timeout");
            return false;
        }
        if (sleep(timeout) == false) {
            response.setError("Interrupted");
            return false;
        }
        return true;
    }

    public void Pause() {
        paused = true;
    }

    private boolean sleep(int timeout) {
        synchronized (this) {
            try {
                // Returns after the timeout in milliseconds, on notifyAll from Exit, or on a
                // spurious wake-up.
                wait(timeout);
            } catch (InterruptedException ex) {
                // Ignore: if we have been stopped, this method
                // has done as little harm as possible. And if we
                // haven't been stopped, it's spurious.
            }
        }
        // True whenever Exit has not run, so an ordinary timeout counts as success.
        return !stopping;
    }

    private class JniTestWorkItem extends WorkItem {
        public void AbortHandler() {
        }

        public void BroadcastHandler(String eventClass, String eventName,
                PropertyBag body) {
            String hint = eventClass + "/" + eventName;
            JniTestService.log.debug(serviceName + "::BroadcastHandler:start - " + hint);

            try {
                // Reacts only to a "wait" event, in any case, whose class equals this service's
                // name. Its response bag is discarded.
                if (serviceName.equals(eventClass) && "wait".equalsIgnoreCase(eventName)) {
                    msgWait(body, new PropertyBag());
                }
            } finally {
                JniTestService.log.debug(serviceName + "::BroadcastHandler:end - " + hint);
            }
        }

        public boolean MessageHandler(String hint, PropertyBag body,
                PropertyBag response) {
            JniTestService.log.debug(serviceName + "::MessageHandler:start - " + hint);

            try {
                // Checked before dispatch, so even ping fails while paused.
                if (paused) {
                    response.setError("Paused");
                    return false;
                }

                // Lower-casing makes hint matching case-insensitive. The original hint is still
                // used in logs and errors.
                switch (hint.toLowerCase()) {
                case "ping":
                    return true;
                case "wait":
                    return msgWait(body, response);
                case "nest":
                    return msgNest(body, response);
                case "echo":
                    return msgEcho(body, response);
                case "exception":
                    return msgException(body, response);
                case "addjunk":
                    return msgAddJunk(body, response);
                case "duplicatejunk":
                    return msgDuplicateJunk(body, response);
                case "getjunk":
                    return msgGetJunk(body, response);
                case "clearjunk":
                    return msgClearJunk(body, response);
                case "sizejunk":
                    return msgSizeJunk(body, response);
                case "gc":
                    return msgGC(body, response);
                default:
                    response.setError("Unknown message: " + hint);
                    return false;
            }
            } finally {
                JniTestService.log.debug(serviceName + "::MessageHandler:end - " + hint);
            }
        }
    }
}
