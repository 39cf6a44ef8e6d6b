package net.calvero.workspace.windowsagent.orchestrator;

/**
 * Registered with ChannelAborted to hear of the abort of the channel whose id it gives.
 */
public interface ChannelAbortListener {
    long getChannelId ();

    void channelDownCallback ();
}
