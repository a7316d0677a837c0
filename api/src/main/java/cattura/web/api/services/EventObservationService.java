package cattura.web.api.services;

import cattura.agents.configuration.model.utilities.EventHelper;
import cattura.agents.configuration.model.vos.events.Event;
import cattura.utils.parsing.JSON;
import cattura.utils.time.Time;
import cattura.web.api.exceptions.ForbiddenException;
import cattura.web.server.interfaces.User;
import cattura.web.server.proxies.UserSessionProxy;

import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.beans.ConstructorProperties;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import lombok.Data;

import org.webbitserver.EventSourceConnection;
import org.webbitserver.EventSourceHandler;
import org.webbitserver.EventSourceMessage;
import org.webbitserver.HttpRequest;

/**
 * An API service which streams events to connected EventSource clients and pings them periodically.
 */
public class EventObservationService
  implements EventSourceHandler, Time.VO.Timeout.Listener.Scheduler
{
  private static final Logger LOGGER = Logger.getLogger( EventObservationService.class.getName() );

  /**
   * Every 15 seconds onTimeout sends a "ping" comment to every connection.
   */
  private static final int PING_MILLIS = 15000; // 15 seconds

  private final JSON _json;
  private final Time.VO.Timeout _timeout = new Time.VO.Timeout( PING_MILLIS, 0, true, true, this );
  private final Map<EventSourceConnection, EventSourceVO> _eventSources = Maps.newConcurrentMap();
  /**
   * These hold the same instances as the values of _eventSources, so onClose removes from all
   * three.
   */
  private Set<EventSourceVO> _internalEventSources = Sets.newConcurrentHashSet();
  private Set<EventSourceVO> _internalUserInterfaceEventSources = Sets.newConcurrentHashSet();

  /**
   * One shared thread only hands messages to per-connection executors, so callers of send never
   * wait on a socket; both are single threaded, so each connection receives messages in send
   * order.
   */
  private final Executor _executor = Executors.newSingleThreadExecutor(
    new ThreadFactoryBuilder().setNameFormat( "ServerSideEventsService executor %d" )
      .setDaemon( true )
      .build() );

  public EventObservationService( final JSON json )
  {
    _json = json;
  }

  @Override
  public void onOpen( final EventSourceConnection connection )
    throws Exception
  {
    final HttpRequest request = connection.httpRequest();
    final User user = (User) request.data( "user" );
    final UserSessionProxy.Session session = (UserSessionProxy.Session) request.data( "session" );
    String wantsEventType = (String) request.data( "api-parameter-type" );

    // Internal user interface events, requested explicitly or via the "userInterface" type.
    boolean wantsUserInterfaceEvents = Boolean.TRUE.equals( request.data( "api-parameter-receiveUserInterfaceEvents" ) ) || Objects.equals( wantsEventType, "userInterface" );

    // All internal events, requested explicitly or via the "internal" type; requires the 'eavesdrop' permission.
    boolean wantsInternalEvents = Boolean.TRUE.equals( request.data( "api-parameter-receiveInternalEvents" ) ) || Objects.equals( wantsEventType, "internal" );

    // The two pseudo types are cleared so the source is not filtered on a literal type of that
    // name and gets every event routed to its set.
    if ( Objects.equals( wantsEventType, "userInterface" ) || Objects.equals( wantsEventType, "internal" ) )
    {
      wantsEventType = null;
    }

    EventSourceVO eventSource = new EventSourceVO( session, connection, createExecutorForEventSource( connection ), wantsEventType );

    // Internal takes precedence, so a source is in at most one of the two sets; internal user
    // interface events still reach it through the internal set, without duplicates.
    if ( wantsInternalEvents )
    {
      // Thrown before registration, so a refused client is never put in _eventSources and receives
      // nothing.
      if ( user == null || !user.can( "eavesdrop" ) )
      {
        throw new ForbiddenException( "Listening to internal events requires the 'eavesdrop' permission" );
      }

      // internal listeners also receive internal user interface events
      _internalEventSources.add( eventSource );
    }
    else if ( wantsUserInterfaceEvents )
    {
      _internalUserInterfaceEventSources.add( eventSource );
    }

    _eventSources.put( connection, eventSource );

    LOGGER.log( Level.FINER, "EventSource client {0} (for session {1}) connected", new Object[]{ connection, session } );
  }

  @Override
  public void onClose( final EventSourceConnection connection )
    throws Exception
  {
    final EventSourceVO eventSourceVO = _eventSources.remove( connection );
    if ( eventSourceVO == null )
    {
      // refused in onOpen, so never registered
      return;
    }
    _internalEventSources.remove( eventSourceVO );
    _internalUserInterfaceEventSources.remove( eventSourceVO );
    // shutdown lets already queued sends run but accepts no new tasks.
    eventSourceVO.getExecutor()
      .shutdown();
    LOGGER.log( Level.FINER, "EventSource client {0} (for session {1}) closed", new Object[]{ connection, eventSourceVO.getSession() } );
  }

  /**
   * Sends the given {@code event} to a listening client.
   *
   * @param event the event to send to the client.
   */
  public void send( final Event event )
  {
    // Cheap exit before wrapping the event in EventHelper.
    if ( _eventSources.isEmpty() )
    {
      // nobody is listening
      return;
    }

    final EventHelper helper = new EventHelper( event );
    // Internal events never reach ordinary listeners; user interface ones go to both sets, which
    // are disjoint.
    if ( helper.isInternalEvent() )
    {
      if ( helper.isUserInterfaceEvent() )
      {
        this.send( _internalUserInterfaceEventSources, event );
      }

      this.send( _internalEventSources, event );

      return;
    }
    // non-internal events go to every listener
    this.send( _eventSources.values(), event );
  }


  public void send( final InetAddress destination, final Event event )
  {
    // Matches on the remote IP only, so every connection from that host is a candidate, whatever
    // its port.
    this.send( _eventSources.values()
      .stream()
      .filter( source -> ((InetSocketAddress) source.getConnection()
        .httpRequest()
        .remoteAddress()).getAddress()
        .equals( destination ) )
      .collect( Collectors.toList() ), event );
  }

  public void send( final UserSessionProxy.Session destination, final Event event )
  {
    // Sessions are compared by identity, not equals.
    this.send( _eventSources.values()
      .stream()
      .filter( source -> source.getSession() == destination )
      .collect( Collectors.toList() ), event );
  }

  /**
   * Creates a new single-threaded executor service whose thread name includes the remote address and identity
   * hash of the connection it serves.
   */
  private ExecutorService createExecutorForEventSource( final EventSourceConnection connection )
  {
    // Only "%d" is replaced by the thread counter; the address and hash tell per-client threads
    // apart in thread dumps.
    return Executors.newSingleThreadExecutor( new ThreadFactoryBuilder().setNameFormat(
      "EventSource thread [%d] for [" + connection.httpRequest()
        .remoteAddress() + "]@[" + connection.hashCode() + "]" )
      .setDaemon( true )
      .build() );
  }

  /**
   * Transmits the {@code event} to the {@code eventSources}.
   * <p>
   * This method is thread safe.
   *
   * @param eventSources the event sources to transmit to.
   * @param event       the event to transmit.
   */
  private void send( final Collection<EventSourceVO> eventSources, final Event event )
  {
    // Filtering and serialization run on the caller thread, once per event, and every target
    // shares one message.
    final List<EventSourceVO> targets = eventSources.stream()
      .filter( source -> canHandleEvent( source, event ) )
      .collect( Collectors.toList() );
    if ( targets.isEmpty() )
    {
      // none of the listeners care about the event
      return;
    }

    final EventSourceMessage message = new EventSourceMessage();
    try
    {
      // A serialization failure reaches the caller as a RuntimeException and nothing is queued.
      message.event( getNameForEvent( event ) )
        .data( _json.stringify( event.getData() )
          .getOrRethrow() );
      _executor.execute( () -> {
        targets.forEach( source -> dispatch( source, message ) );
      } );
    }
    catch ( final Exception exception )
    {
      throw new RuntimeException( "Failed to transmit event " + event.getType() + " (" + event.getClass()
        .getName() + ")", exception );
    }
  }

  /**
   * Transmits the {@code message} to the {@code eventSources}.
   * <p>
   * This method is thread safe.
   *
   * @param eventSources the event sources to transmit to.
   * @param message      the message to transmit.
   */
  private void send( final Collection<EventSourceVO> eventSources, final EventSourceMessage message )
  {
    if ( eventSources.isEmpty() )
    {
      // nobody to send to
      return;
    }

    // Pings skip canHandleEvent, so every connection gets them regardless of its type filter.
    _executor.execute( () -> {
      eventSources.forEach( source -> dispatch( source, message ) );
    } );
  }

  /**
   * Queues the {@code message} on the {@code source}'s own executor. A source that closed since it was chosen has
   * shut its executor down: it is skipped, and the other sources still receive the message.
   */
  private void dispatch( final EventSourceVO source, final EventSourceMessage message )
  {
    try
    {
      source.getExecutor()
        .execute( () -> source.getConnection()
          .send( message ) );
    }
    catch ( final RejectedExecutionException closed )
    {
      // the connection closed meanwhile
    }
  }

  @Override
  public void onTimeout()
  {
    final EventSourceMessage comment = new EventSourceMessage();
    comment.comment( "ping" );
    this.send( _eventSources.values(), comment );
  }

  @Override
  public boolean getConditionForSchedule()
  {
    // Always true, so the ping is never skipped.
    return true;
  }

  @Override
  public void onScheduleAttempt()
  {
  }

  /**
   * Returns the name which the client is expecting to see for the {@code event}.
   * <p>
   * This method resolves the "Concrete-ness" of an event as follows:
   * <ol>
   * <li>If the class of the event is {@link Event Event}, the return value is
   * {@link Event#getType() event.getType()}.
   * <li>Otherwise, the return value is the simple class name of the event.
   * </ol>
   *
   * @param event the event instance to infer the client-expected name from.
   * @return the name the client is expecting for this event to occur as.
   */
  private String getNameForEvent( final Event event )
  {
    final Class<?> eventClass = event.getClass();
    // A plain Event is named by its type string; a subclass named X is sent as "X" whatever its
    // type.
    return eventClass == Event.class ? event.getType() : eventClass.getSimpleName();
  }

  /**
   * Determines whether a given {@code source} can handle a given {@code event}.
   * <p>
   * A source can handle a given {@code event} if it wants no particular event type, or if its {@code wantsEventType}
   * matches, ignoring case, the {@code event}'s {@link Event#getType() type}, {@link Event#getEventType() event type
   * enum name}, or simple class name.
   * </p>
   *
   * @param source the source to determine event-handling ability of.
   * @param event  the event to determine if the {@code source} can handle.
   * @return {@code true} if the {@code source} can handle the given {@code event}, else {@code false}.
   */
  private boolean canHandleEvent( final EventSourceVO source, final Event event )
  {
    return Strings.isNullOrEmpty( source.getWantsEventType() ) || event.getType()
      .equalsIgnoreCase( source.getWantsEventType() ) || event.getEventType()
      .name()
      .equalsIgnoreCase( source.getWantsEventType() ) || event.getClass()
      .getSimpleName()
      .equalsIgnoreCase( source.getWantsEventType() );
  }

  /**
   * Lombok's equals and hashCode compare all four fields; each instance owns a distinct executor,
   * so set membership behaves per connection.
   */
  @Data
  private class EventSourceVO
  {
    private final UserSessionProxy.Session _session;
    private final EventSourceConnection _connection;
    private final ExecutorService _executor;
    private final String _wantsEventType;

    @ConstructorProperties({ "session",
      "connection",
      "executor",
      "wantsEventType" })
    public EventSourceVO( final UserSessionProxy.Session session, final EventSourceConnection connection, final ExecutorService executor, final String wantsEventType )
    {
      // wantsEventType may be null to accept all events.
      _session = session;
      _connection = connection;
      _executor = executor;
      _wantsEventType = wantsEventType;
    }
  }
}
