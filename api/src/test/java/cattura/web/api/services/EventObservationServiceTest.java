/*
 * Drives the event stream service with stub connections to check which events each subscription
 * receives and how a connection that closes mid-send affects the others. open sets the request
 * data that the API would set, opens the connection and returns it. names reads back the event
 * names that were written to it.
 */
package cattura.web.api.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cattura.agents.configuration.model.vos.events.Event;
import cattura.agents.configuration.model.vos.events.EventType;
import cattura.utils.parsing.JSON;
import cattura.web.api.exceptions.ForbiddenException;
import cattura.web.api.model.APIKeyProxy;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.webbitserver.stub.StubConnection;
import org.webbitserver.stub.StubHttpRequest;

class EventObservationServiceTest {
    private final EventObservationService _service = new EventObservationService(JSON.JSON);

    private StubConnection open(String type, Object user) throws Exception {
        StubHttpRequest request = new StubHttpRequest();
        // Parameters reach the service as request data under "api-parameter-" names, and the user
        // under "user".
        request.data("api-parameter-type", type);
        request.data("api-parameter-receiveUserInterfaceEvents", false);
        request.data("api-parameter-receiveInternalEvents", false);
        request.data("user", user);
        StubConnection connection = new StubConnection(request);
        _service.onOpen(connection);
        return connection;
    }

    /**
     * Each message starts with "event: <name>\n"; the name lies between that prefix and the first
     * newline.
     */
    private static List<String> names(StubConnection connection) {
        return connection.sentMessages().stream()
            .map(message -> message.substring("event: ".length(), message.indexOf('\n')))
            .collect(Collectors.toList());
    }

    @Test
    void sendsEventsByTypeAndCategory() throws Exception {
        APIKeyProxy.APIKey key = new APIKeyProxy.APIKey();
        key.setPermissions(List.of("eavesdrop"));
        StubConnection everyone = open("", null);
        StubConnection stopped = open("CAPTURE_STOPPED", null);
        StubConnection userInterface = open("userInterface", null);
        // A user whose key holds "eavesdrop" may subscribe to internal events; the request below
        // has no user and is refused.
        StubConnection internal = open("internal", new APIKeyProxy.APIUser(key));
        StubConnection refused = new StubConnection(new StubHttpRequest());
        refused.httpRequest().data("api-parameter-type", "internal");
        assertThrows(ForbiddenException.class, () -> _service.onOpen(refused));
        // The refused client's connection closes without fault.
        _service.onClose(refused);

        for (EventType type : List.of(EventType.CAPTURE_STARTED, EventType.CAPTURE_STOPPED, EventType.USER_INTERFACE, EventType.INCIDENT))
            _service.send(new Event(type, Map.of("type", type.name())));
        // The pause gives deliveries time to arrive before the sent messages are read.
        Thread.sleep(500);

        // An empty type gets the capture events only, and a named type gets only its own event.
        // Event names are written in camelCase.
        assertEquals(List.of("captureStarted", "captureStopped"), names(everyone));
        assertEquals(List.of("captureStopped"), names(stopped));
        // The userInterface category adds userInterfaceUpdate to the capture events, and internal
        // adds incident as well.
        assertEquals(List.of("captureStarted", "captureStopped", "userInterfaceUpdate"), names(userInterface));
        assertEquals(List.of("captureStarted", "captureStopped", "userInterfaceUpdate", "incident"), names(internal));
    }

    @Test
    void sendsToTheOthersWhenATargetClosesOnTheWay() throws Exception {
        StubConnection first = open("", null);
        StubConnection second = open("", null);
        // The data is read once the targets are chosen: one of them closes then, and opens again
        // for the next round, so that each comes before the other in one round.
        for (StubConnection closing : List.of(first, second)) {
            StubConnection staying = closing == first ? second : first;
            int before = staying.sentMessages().size();
            // getData closes the chosen target while the event is being sent, after the targets
            // have been picked.
            _service.send(new Event(EventType.CAPTURE_STARTED, Map.of()) {
                @Override
                public Object getData() {
                    try {
                        _service.onClose(closing);
                    } catch (Exception exception) {
                        throw new IllegalStateException(exception);
                    }
                    return super.getData();
                }
            });
            Thread.sleep(300);
            // The connection that stayed open still receives exactly one new message.
            assertEquals(before + 1, staying.sentMessages().size());
            _service.onOpen(closing);
        }
    }
}
