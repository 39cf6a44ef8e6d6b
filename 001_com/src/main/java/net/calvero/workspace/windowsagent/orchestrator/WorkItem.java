package net.calvero.workspace.windowsagent.orchestrator;

/**
 * Handles one message or broadcast for a service. Each handler has a default, so a work item
 * overrides only those it needs.
 */
public abstract class WorkItem {

    /**
     * Called when the framework abandons the work item, e.g. at shutdown.
     */
    public void AbortHandler () {
    }

    public void BroadcastHandler (String eventClass, String eventName, PropertyBag body) {
    }

    /**
     * @return true when the message was handled; by default no hint is.
     */
    public boolean MessageHandler (String hint, PropertyBag body, PropertyBag response) {
        response.setError("No handler for message: " + hint);
        return false;
    }
}
