package net.calvero.workspace.windowsagent.orchestrator;

/**
 * Holds a raw native handle, where zero means not open. Open, Close, PostMsg and SendMsg serialize on
 * lockObject, so a message never goes to a handle that another thread is closing.
 */
public class FrameworkChannelRef {

    private volatile long channel;

    private String server;
    private String authpackage;
    PropertyBag authparams;

    private Object lockObject = new Object();

    public FrameworkChannelRef () {
        channel = 0;
        server = null;
        authpackage = null;
        authparams = null;
    }

    /**
     * Gets Server name.
     *
     * @return Server Name.
     */
    public String getName () {
        return server;
    }

    /**
     * Only stores parameters. Nothing connects until Open.
     */
    public void init (String server, String authpackage, PropertyBag authparams) {
        this.server = server;
        this.authpackage = authpackage;
        this.authparams = authparams;
    }

    /**
     * Attempts to open a channel, closing any channel that is already open first.
     */
    public boolean Open () {
        synchronized (lockObject) {
            return _Open();
        }
    }

    public void Close () {
        synchronized (lockObject) {
            _Close();
        }
    }

    public boolean IsChannelUp () {
        return (channel != 0);
    }

    /**
     * Posts a message to the channel. If channel is not open, this is a no-op.
     */
    public void PostMsg (String queue, String hint, PropertyBag data) {
        synchronized (lockObject) {
            if (IsChannelUp()) {
                MessageHandler.PostChannelMsg(channel, queue, hint, data);
            }
        }
    }

    /**
     * Sends a message to the channel. Returns MessageHandler.MsgError if channel is not up.
     */
    public int SendMsg (String queue, String hint, PropertyBag data, PropertyBag response) {
        synchronized (lockObject) {
            if (IsChannelUp()) {
                return MessageHandler.SendChannelMsg(channel, queue, hint, data, response);
            }
        }
        return MessageHandler.MsgError;
    }

    private boolean _Open () {
        // Any open handle is closed first, so reopening never leaves the earlier handle open. On a
        // failed connect channel stays 0.
        _Close();
        channel = MessageHandler.connectChannel(server, authpackage, authparams);
        return channel != 0;
    }

    private void _Close () {
        if (IsChannelUp()) {
            MessageHandler.closeChannel(channel);
            // Reset to zero so a repeated Close does nothing.
            channel = 0;
        }
    }
}
