package net.calvero.workspace.windowsagent.orchestrator;

/**
 * A service started on the bus by MessageHandler.startService or startServiceByRef. The framework
 * calls Init once with the service's name, CreateWorkItem for each message or broadcast, Pause and
 * Continue when the service is paused or continued, and Exit at shutdown.
 */
public interface IService {
    boolean Init (String serviceName);

    boolean Exit ();

    void Pause ();

    void Continue ();

    /**
     * @return The work item that handles one message or broadcast, or null when the service
     *         handles none.
     */
    WorkItem CreateWorkItem ();
}
