package net.calvero.workspace.windowsagent.orchestrator;

/**
 * Receives the response of a message in fragments, each with the context the sender gave.
 */
public interface IResponseFragment {
    void onResponseFragment (PropertyBag fragment, Object context);
}
