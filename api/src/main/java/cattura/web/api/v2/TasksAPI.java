/*
 * Serves the task queue through a "tasks" API group: a paged listing of queued tasks alongside all
 * running ones, fetching a single task, and cancelling one. Each handler reads its parameters
 * through its own APIMethod, wrapped in Settings for typed lookups with fallbacks. Every response
 * body passes through asReturnVal. That method round-trips an object through JSON into a map, adds
 * type and creation time for tasks, and replaces a nested media package with just its id.
 */
package cattura.web.api.v2;

import cattura.agents.configuration.controller.facade.ApplicationFacade;
import cattura.agents.configuration.model.proxies.TaskQueueProxy;
import cattura.task_queue.vos.Task;
import cattura.utils.settings.Settings;
import cattura.web.api.vos.APIBuilder;
import cattura.web.api.vos.Paginator;

import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.puremvc.java.multicore.patterns.facade.Facade;

/**
 * API methods for working with the task queue.
 */
public class TasksAPI
{
    private final ApplicationFacade _facade;
    private final TaskQueueProxy _proxy;
    private final APIBuilder _builder;
    private final APIBuilder.APIGroup _group;

    public TasksAPI(Facade facade,
                    TaskQueueProxy proxy,
                    APIBuilder builder)
    {
        // Kept as the application facade. The cast fails at construction if another Facade type is
        // passed.
        _facade = (ApplicationFacade) facade;
        _builder = builder;
        _proxy = proxy;
        _group = _builder.group("tasks", "Tasks", "Methods to work with the task queue.", 2);

        build();
    }

    /**
     * Build the API methods to add to the API.
     */
    private void build()
    {
        // The holder lets the handler lambda reach its own APIMethod at request time, after set
        // has stored it.
        AtomicReference<APIBuilder.APIMethod> getTasks = new AtomicReference<>();
        getTasks.set(
                _group.method("getTasks", "tasks",
                        "Returns a list of tasks currently queued.")
                        .param("integer", "page",
                                "Page number", 0)
                        .param("integer", "perPage",
                                "Number of tasks per page", 10)
                        .verb("GET")
                        .handler((httpRequest, httpResponse, httpControl) ->
                        {
                            Settings parameters = new Settings.Default(
                                    getTasks.get().getParameters(httpRequest));

                            // Only queued tasks are paged. perPage falls back to 10 when the
                            // parameter is absent.
                            Paginator paginator = new Paginator(_proxy.getQueuedTasks(),
                                    parameters.getInteger("perPage").orElse(10));

                            // The page number is passed to the paginator as given, defaulting to
                            // 0.
                            int page = parameters.getInteger("page").orElse(0);

                            // The body has the shape {running: [...], queue: {tasks, total, pages,
                            // page}}. Running tasks are listed in full, unpaged. Each task goes
                            // through asReturnVal, and stringify runs the outer map through it
                            // once more; that pass has no Task and no top-level "mediaPackage" key
                            // to change.
                            httpResponse
                                    .header("Content-Type", "application/json")
                                    .content(stringify(ImmutableMap.builder()
                                            .put("running",
                                                    _proxy.getRunningTasks().stream()
                                                            .map(this::asReturnVal)
                                                            .collect(Collectors.toList()))
                                            .put("queue",
                                                    ImmutableMap.builder()
                                                            .put("tasks",
                                                                    paginator.getPage(page).stream()
                                                                            .map(this::asReturnVal)
                                                                            .collect(Collectors.toList()))
                                                            .put("total", paginator.getTotal())
                                                            .put("pages", paginator.getNumPages())
                                                            .put("page", page)
                                                            .build())
                                            .build()))
                                    .end();
                        })
        );

        AtomicReference<APIBuilder.APIMethod> getTask = new AtomicReference<>();
        getTask.set(
                _group.method("getTask", "tasks/{id}",
                        "Returns a single task in the queue.")
                        .verb("GET")
                        .param("string", "id",
                                "The ID of the task you want to get.")
                        .handler((httpRequest, httpResponse, httpControl) ->
                        {
                            Settings parameters = new Settings.Default(
                                    getTask.get().getParameters(httpRequest));

                            httpResponse.header("Content-Type", "application/json");

                            // The id is required: get() is called on it directly, and an unknown
                            // id yields null and the 404 below.
                            Task task = _proxy.getTaskById(parameters.getString("id").get())
                                    .orElse(null);

                            if (task != null)
                            {
                                httpResponse
                                        .header("Content-Type", "application/json")
                                        .content(stringify(task))
                                        .end();

                                return;
                            }

                            // The Content-Type header was already set above, so the 404 is still a
                            // JSON null.
                            httpResponse
                                    .status(404)
                                    .content("null")
                                    .end();
                        })
        );

        AtomicReference<APIBuilder.APIMethod> cancelTask = new AtomicReference<>();
        cancelTask.set(
                _group.method("cancelTask", "tasks/{id}",
                        "Cancel a queued or running task.")
                        .verb("DELETE")
                        .param("string", "id",
                                "The ID of the task you want to get.")
                        .handler((httpRequest, httpResponse, httpControl) ->
                        {
                            Settings parameters = new Settings.Default(
                                    cancelTask.get().getParameters(httpRequest));

                            httpResponse.header("Content-Type", "application/json");

                            // Same lookup as getTask; cancel is only attempted on a task that
                            // exists.
                            Task task = _proxy.getTaskById(parameters.getString("id").get())
                                    .orElse(null);

                            if (task != null)
                            {
                                // The boolean from cancel is returned as the body. In asReturnVal
                                // it does not parse as a map, so it is serialised as plain true or
                                // false.
                                boolean result = _proxy.cancel(task);
                                httpResponse
                                        .header("Content-Type", "application/json")
                                        .content(stringify(result))
                                        .end();

                                return;
                            }

                            httpResponse
                                    .status(404)
                                    .content("null")
                                    .end();
                        })
        );
    }

    /**
     * Convert the given object to a value that can be returned by this API.
     * Sometimes this is the object; most of the time this is a JSON friendly
     * version of the object that may include additional information, such as
     * the MediaPackage ID instead of the full media package object. The
     * additional information varies based on the object type.
     *
     * @param object Object to return.
     * @return JSON friendly version of the object that can be returned safely.
     */
    @SuppressWarnings("unchecked")
    private Object asReturnVal(Object object)
    {
        // Serialises and then parses back as a Map to get a mutable, JSON-shaped copy. Values that
        // are not JSON objects, such as a boolean or a list, give null here.
        Map<String, Object> structure = _builder.getJSON()
                .parse(_builder.getJSON().stringify(object).getOrRethrow(), Map.class)
                .or(null);

        // With no map, the object is returned unchanged and serialised as it is.
        if (structure == null)
            return object;

        if (object instanceof Task)
        {
            Task task = (Task) object;

            // Records the concrete Task subclass's simple name, so clients can tell task kinds
            // apart.
            structure.put("type", task.getClass().getSimpleName());
            // The creation date is sent as epoch milliseconds, for example 1000 for one second
            // after the epoch.
            structure.put("creationDate",
                    task.getCreationDate()
                            .toInstant()
                            .toEpochMilli());
        }

        // A nested package is reduced to its id: {"mediaPackage": {"id": "abc", ...}} becomes
        // {"mediaPackageId": "abc"}. A present but null mediaPackage gives a null mediaPackageId.
        if (structure.containsKey("mediaPackage"))
        {
            Map<String, Object> mediaPackage = (Map<String, Object>) structure.get("mediaPackage");

            structure.put("mediaPackageId",
                    mediaPackage != null ? mediaPackage.get("id") : null);

            structure.remove("mediaPackage");
        }

        return structure;
    }

    /**
     * Stringify the given object by using the currently configured JSONParser.
     *
     * @param object Object to stringify.
     * @return String version of the JSON object.
     */
    private String stringify(Object object)
    {
        // Applies asReturnVal before serialising, so single-task responses get the same type,
        // creationDate and mediaPackageId reshaping as the listing.
        return _builder.getJSON().stringify(asReturnVal(object)).getOrRethrow();
    }
}
