package net.calvero.workspace.windowsagent.orchestrator;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Wraps a native channel reference. channelMap holds only open channels so that native abort
 * callbacks can find them. closed flips once; whichever of close() or aborted() wins the
 * compare-and-set performs the close side effects.
 */
public class Channel implements AutoCloseable {
    static void aborted (long nativeRef) {

        Channel channel;
        ChannelAbortHandler handler;

        synchronized (channelMap) {
            // Removal happens under the map lock, so a concurrent close() either has already
            // removed the entry or loses the compare-and-set here.
            channel = channelMap.remove(nativeRef);

            if (channel == null) {
                // Stray callback?
                return;
            }

            if (!channel.closed.compareAndSet(false, true)) {
                // Not the first close?
                return;
            }

            handler = channel.abortHandler;
        }

        // The handler runs outside the map lock, so it can call back into Channel without holding
        // channelMap.
        sysmsg.trace("Aborted: " + channel);

        if (handler != null) {
            handler.onChannelAbort(channel);
        }
    }

    /**
     * Connect to a server using the authentication package and parameters specified, and return
     * a {@code Channel} object which can sub-sequently be used in calls to {@code PostMsg()} and
     * {@code SendMsg()}. Note that a channel which is not longer required
     * <b>must</b> be closed by invoking its {@code close()} method.
     *
     * @param server The host name of the server to which the channel is to be connected.
     * @param authpackage The authentication package to be used.
     * @param authparams The parameters to be used.
     *
     * @return A valid {@code Channel} on success, else {@code null}.
     */
    public static Channel connect (String server, String authpackage, PropertyBag authparams) {

        long nativeRef = MessageHandler.connectChannel(server, authpackage, authparams);

        // Zero means the native connect failed.
        if (nativeRef == 0) {
            return null;
        }

        Channel channel = new Channel(nativeRef, server, authpackage);

        synchronized (channelMap) {
            // Registered so that an abort callback for this reference can find the object.
            channelMap.put(nativeRef, channel);
        }

        return channel;
    }

    private Channel (long nativeRef, String server, String authpackage) {

        this.nativeRef = nativeRef;
        this.server = server;
        this.authpackage = authpackage;

        sysmsg.trace("Opened: " + this);
    }

    /**
     * Determine whether the channel is closed or not.
     *
     * @return {@code true} if the channel is closed, otherwise {@code false}.
     */
    public boolean isClosed () {
        return closed.get();
    }

    // Close this channel.
    @Override
    public void close () {

        if (closed.compareAndSet(false, true)) {
            // We got here 'first', so we can't give out false positive responses to
            // other threads. Remove ourselves from the channel map, and then close
            // the channel in the native code.
            //
            // A further abort/close call would result in nothing, because we aren't
            // in the map, and the cas would be false.
            synchronized (channelMap) {
                channelMap.remove(nativeRef);
            }

            MessageHandler.closeChannel(nativeRef);
            sysmsg.trace("Closed: " + this);
        }
    }

    long getNativeRef () {
        return nativeRef;
    }

    /**
     * Register an Abort handler to be invoked if the channel aborts, or immediately if the channel
     * has already aborted.
     *
     * @param handler The handler to be called. Passing {@code null} deregisters the current
     *        handler.
     */
    public void setAbortHandler (ChannelAbortHandler handler) {

        boolean alreadyClosed;

        synchronized (channelMap) {

            // This handler may or may not be null.
            abortHandler = handler;

            // The handler is stored and closed is read under the same lock aborted() uses. Either
            // aborted() sees the new handler, or this method sees closed and calls it, so an abort
            // is not missed. A channel closed by close() also triggers the handler here.
            alreadyClosed = closed.get();
        }

        if (alreadyClosed) {
            if (handler != null) {
                handler.onChannelAbort(this);
            }
        }
    }

    @Override
    public String toString () {

        return "Channel#" + nativeRef + '(' + server + "::" + authpackage + ')';
    }

    private static final HashMap<Long, Channel> channelMap = new HashMap<Long, Channel>();

    private final String server;
    private final String authpackage;
    private final long nativeRef;
    /**
     * Never returns to false.
     */
    private AtomicBoolean closed = new AtomicBoolean(false);

    ChannelAbortHandler abortHandler = null;
}
