package net.calvero.workspace.windowsagent.orchestrator;

/**
 * Called once when a channel aborts, or at once if it is set on a channel that is already closed.
 */
public interface ChannelAbortHandler {
    void onChannelAbort (Channel channel);
}
