package net.calvero.workspace.windowsagent.orchestrator;

import java.util.LinkedList;
import java.util.List;

/**
 * Static entry for native channel-abort notifications. Channel.aborted runs first, then a single
 * matching listener is notified.
 */
public class ChannelAborted {
    private static Object syncObject = new Object();
    private static List<ChannelAbortListener> listeners = new LinkedList<ChannelAbortListener>();

    public static void registerNotif (ChannelAbortListener listener) {
        synchronized (ChannelAborted.syncObject) {
            // Repeat registrations of an equal listener are ignored.
            if (ChannelAborted.listeners.contains(listener) == false) {
                ChannelAborted.listeners.add(listener);
            }
        }
    }

    public static void unregisterNotif (ChannelAbortListener listener) {
        synchronized (ChannelAborted.syncObject) {
            ChannelAborted.listeners.remove(listener);
        }
    }

    private static void sendChannelNotif (long channelId) {
        ChannelAbortListener channelObj = null;
        synchronized (ChannelAborted.syncObject) {
            // Only the first listener with a matching id is notified. Its callback runs outside
            // the lock.
            for (ChannelAbortListener listener : ChannelAborted.listeners) {
                if (listener.getChannelId() == channelId) {
                    channelObj = listener;
                    break;
                }
            }
        }
        if (channelObj != null) {
            channelObj.channelDownCallback();
        }
    }

    public static void ChannelAbort (long channelId) {
        //Channel abort, send the corresponding notification
        sysmsg.trace("Java got ChannelAbort for channel " + channelId);

        // Only call the static 'aborted' method to handle the abort.
        // Do not call the corresponding member method on the object if you have access to it.
        Channel.aborted(channelId);

        sendChannelNotif(channelId);
    }
}
