// Stand-in for the host application, which is not available (see README.md).
package cattura.agents.configuration.model.vos.events;

/** Stand-in for the host's marker of events that are delivered before the sender goes on. */
public interface SynchronousEvent {
}
