// Stand-in for the host application, which is not available (see README.md).
package cattura.task_queue.vos;

import cattura.agents.configuration.model.vos.capture.MediaPackage;

import java.util.Date;
import java.util.UUID;

import lombok.Data;

/** Stand-in for the host's queued task: work on a media package. */
@Data
public abstract class Task implements Runnable {
    public enum State { QUEUED, RUNNING, FINISHED, CANCELLED, FAILED }

    private final String _id = UUID.randomUUID().toString();
    private final Date _creationDate = new Date();
    private final MediaPackage _mediaPackage;
    private volatile State _state = State.QUEUED;
}
