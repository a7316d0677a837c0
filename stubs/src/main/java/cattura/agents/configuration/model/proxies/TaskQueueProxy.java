// Stand-in for the host application, which is not available (see README.md).
package cattura.agents.configuration.model.proxies;

import cattura.task_queue.vos.Task;

import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.puremvc.java.multicore.patterns.proxy.Proxy;

/** Stand-in for the host's task queue: tasks run one at a time, in order. */
public class TaskQueueProxy extends Proxy {
    public static final String NAME = "TaskQueueProxy";
    private static final Logger LOGGER = Logger.getLogger(TaskQueueProxy.class.getName());
    private final ExecutorService _executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "Task queue");
        thread.setDaemon(true);
        return thread;
    });
    private final Map<String, Task> _tasks = new ConcurrentHashMap<>();
    private final Map<String, Future<?>> _futures = new ConcurrentHashMap<>();

    public TaskQueueProxy() {
        super(NAME);
    }

    public void enqueue(Task task) {
        _tasks.put(task.getId(), task);
        _futures.put(task.getId(), _executor.submit(() -> run(task)));
    }

    private void run(Task task) {
        synchronized (task) {
            if (task.getState() != Task.State.QUEUED) return;
            task.setState(Task.State.RUNNING);
        }
        try {
            task.run();
            finish(task, Task.State.FINISHED);
        } catch (RuntimeException exception) {
            finish(task, Task.State.FAILED);
            LOGGER.log(Level.WARNING, "Task " + task.getId() + " failed", exception);
        }
    }

    private static void finish(Task task, Task.State state) {
        synchronized (task) {
            if (task.getState() == Task.State.RUNNING) task.setState(state);
        }
    }

    public Iterable<Task> getQueuedTasks() {
        return inState(Task.State.QUEUED);
    }

    public Collection<Task> getRunningTasks() {
        return inState(Task.State.RUNNING);
    }

    private Collection<Task> inState(Task.State state) {
        return _tasks.values().stream()
            .filter(task -> task.getState() == state)
            .sorted((a, b) -> a.getCreationDate().compareTo(b.getCreationDate()))
            .collect(ImmutableList.toImmutableList());
    }

    public Optional<Task> getTaskById(String id) {
        return Optional.ofNullable(_tasks.get(id));
    }

    /** Cancels a queued or running task; a finished one cannot be. */
    public boolean cancel(Task task) {
        synchronized (task) {
            if (task.getState() != Task.State.QUEUED && task.getState() != Task.State.RUNNING) return false;
            boolean running = task.getState() == Task.State.RUNNING;
            task.setState(Task.State.CANCELLED);
            _futures.get(task.getId()).cancel(running);
            return true;
        }
    }
}
