/*
 * Builds and serves the plugin's web API. On load it prepares a temp folder under the plugin root,
 * fills the shared table of API description formats and registers the API key store. When the web
 * server event arrives it creates the event streaming service, registers the v1 and v2 Java APIs,
 * script-defined APIs and the describe routes on one builder, then installs Bearer-key
 * authentication and the documentation service. Every event received afterwards is forwarded to
 * the streaming service; events that arrive before the web server exists are dropped.
 */
package cattura.web.api;

import cattura.agents.configuration.controller.facade.ApplicationFacade;
import cattura.agents.configuration.model.interfaces.Plugin;
import cattura.agents.configuration.model.proxies.LectureTemplateOptionHistoryProxy;
import cattura.agents.configuration.model.proxies.LoggingProxy;
import cattura.agents.configuration.model.proxies.PluginProxy;
import cattura.agents.configuration.model.proxies.SettingsProxy;
import cattura.agents.configuration.model.proxies.TaskQueueProxy;
import cattura.agents.configuration.model.proxies.capture.CaptureSessionProxy;
import cattura.agents.configuration.model.proxies.capture.CaptureStateProxy;
import cattura.agents.configuration.model.proxies.capture.CaptureTemplateProxy;
import cattura.agents.configuration.model.proxies.capture.MediaPackageProxy;
import cattura.agents.configuration.model.proxies.capture.MediaProcessingProxy;
import cattura.agents.configuration.model.proxies.integration.OAuthProxy;
import cattura.agents.configuration.model.proxies.integration.PublishingProxy;
import cattura.agents.configuration.model.utilities.JSON;
import cattura.agents.configuration.model.vos.events.Event;
import cattura.agents.configuration.model.vos.plugin.PluginInfo;
import cattura.plugin.javascript.JavascriptHelpers;
import cattura.plugins.loader.scripting.Modules;
import cattura.web.api.handlers.CallPluginServiceHandler;
import cattura.web.api.handlers.VideoDeviceThumbnailHandler;
import cattura.web.api.model.APIKeyProxy;
import cattura.web.api.services.APIDocumentationService;
import cattura.web.api.services.EventObservationService;
import cattura.web.api.v1.APIAPI;
import cattura.web.api.v1.CaptureAPI;
import cattura.web.api.v1.MediaPackagesAPI;
import cattura.web.api.v1.PublishAPI;
import cattura.web.api.v1.SessionAPI;
import cattura.web.api.v1.TemplatesAPI;
import cattura.web.api.v2.DebugAPI;
import cattura.web.api.v2.LoginsAPI;
import cattura.web.api.v2.SessionsAPI;
import cattura.web.api.v2.TasksAPI;
import cattura.web.api.vos.APIBuilder;
import cattura.web.api.vos.APIDescriptionFormat;
import cattura.web.api.vos.events.BuildAPIEvent;
import cattura.web.api.vos.formats.JavaFormat;
import cattura.web.api.vos.formats.JavascriptFormat;
import cattura.web.api.vos.formats.JsonFormat;
import cattura.web.api.vos.formats.PlainHTMLFormat;
import cattura.web.api.vos.formats.PythonFormat;
import cattura.web.server.interfaces.Authenticator;
import cattura.web.server.interfaces.User;
import cattura.web.server.proxies.AuthenticationProxy;
import cattura.web.server.proxies.UserSessionProxy;
import cattura.web.server.vos.events.WebServerEvent;

import com.cattura.share.processor.Processor;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.FileReader;
import java.util.Optional;

import javax.script.ScriptContext;
import javax.script.ScriptEngineManager;

import net.xeoh.plugins.base.annotations.PluginImplementation;

import org.webbitserver.HttpRequest;
import org.webbitserver.WebServer;
import org.webbitserver.handler.HttpToEventSourceHandler;
import org.webbitserver.rest.Rest;

@PluginImplementation
public class APIPlugin implements Plugin {
  /**
   * Fully qualified class name of this plugin.
   */
  public static final String NAME = APIPlugin.class.getName();
  /**
   * One shared serializer, used by the event service, the builder, the plugin-service handler and
   * stringify.
   */
  private static final JSON JSON = new JSON();
  /**
   * Stays null until onWebServerCreate runs; propagateEvent checks it for that reason.
   */
  private EventObservationService _eventObservationService;

  @Inject.Info public PluginInfo.Configuration _info;

  @Inject.Facade private ApplicationFacade _facade;

  @On.Load
  public void onLoad() {
    // getRoot() is an Optional and get() throws if the plugin has no root. The folder is only
    // created when it is missing, and the result of mkdirs is not checked.
    var tempFiles = new File(_info.getRoot().get().getAbsolutePath() + File.separator + "temp");
    if (!tempFiles.exists()) tempFiles.mkdirs();

    // FORMATS is static and shared, so these entries are visible to every user of
    // APIDescriptionFormat. Python and Javascript formats receive this plugin.
    APIDescriptionFormat.FORMATS.put("python", new PythonFormat(this));
    APIDescriptionFormat.FORMATS.put("javascript", new JavascriptFormat(this));
    APIDescriptionFormat.FORMATS.put("java", new JavaFormat());
    APIDescriptionFormat.FORMATS.put("html", new PlainHTMLFormat());
    APIDescriptionFormat.FORMATS.put("json", new JsonFormat());
    // "default" is the same JsonFormat instance as "json". The describe route falls back to it for
    // unknown format names.
    APIDescriptionFormat.FORMATS.put("default", APIDescriptionFormat.FORMATS.get("json"));

    // Registered at load so that APIAPI and the authenticator can later retrieve it by
    // APIKeyProxy.NAME.
    _facade.registerProxy(new APIKeyProxy(_info.getDataStore()));
  }

  @Processor.Subscribe(type = WebServerEvent.class)
  public void onWebServerCreate(WebServerEvent serverEvent) {
    var server = serverEvent.getWebServer();

    // Must be created before buildPublicAPI, which passes the field's current value to the two
    // event-source handlers; built in the other order, they would receive null.
    _eventObservationService = new EventObservationService(JSON);
    var builder = buildPublicAPI(server);
    serverEvent.addAuthenticator(new APIKeyAuthenticator());
    server.add(new APIDocumentationService(builder, _info));
  }

  /**
   * Subscribes to every Event type, so each event is pushed to the streaming service once it
   * exists.
   */
  @Processor.Subscribe
  public void propagateEvent(Event event) {
    if (_eventObservationService == null) return;
    _eventObservationService.send(event);
  }

  private APIBuilder buildPublicAPI(WebServer server) {
    var builder = new APIBuilder(server, JSON);

    // The single version 1 "capture" group is shared by the capture, template, media package and
    // publish APIs below.
    var group =
        builder.group(
            "capture", "Capture", "Commands for starting and stopping captures", 1);

    // Proxies used by more than one API are retrieved once and passed to each of them.
    var mediaPackagesProxy =
        (MediaPackageProxy) _facade.retrieveProxy(MediaPackageProxy.NAME);
    var captureTemplateProxy =
        (CaptureTemplateProxy) _facade.retrieveProxy(CaptureTemplateProxy.NAME);
    var captureSessionProxy =
        (CaptureSessionProxy) _facade.retrieveProxy(CaptureSessionProxy.NAME);
    var publishingProxy = (PublishingProxy) _facade.retrieveProxy(PublishingProxy.NAME);

    // The created API objects are not kept; they exist only for what their constructors do with
    // builder and group.
    new CaptureAPI(
        _facade,
        captureSessionProxy,
        captureTemplateProxy,
        mediaPackagesProxy,
        builder,
        group);
    new TemplatesAPI(_facade, captureTemplateProxy, builder, group);
    new MediaPackagesAPI(_facade, mediaPackagesProxy, builder, group);
    new PublishAPI(
        _facade,
        publishingProxy,
        (LectureTemplateOptionHistoryProxy)
            _facade.retrieveProxy(LectureTemplateOptionHistoryProxy.NAME),
        builder,
        group);
    // SessionAPI and APIAPI get no group and register against the builder directly.
    new SessionAPI(
        (UserSessionProxy) _facade.retrieveProxy(UserSessionProxy.NAME),
        (AuthenticationProxy) _facade.retrieveProxy(AuthenticationProxy.NAME),
        builder);
    new APIAPI((APIKeyProxy) _facade.retrieveProxy(APIKeyProxy.NAME), builder);

    // Both event methods share this group and the same observation service, so every client stream
    // comes from one source.
    var eventsGroup =
        builder.group(
            "events", "Events", "Methods to listen to events from CaptureCast.", 1);

    // Both flags default to false, so by default a client receives neither user interface nor
    // internal events.
    eventsGroup
        .method("events", "events", "CaptureCast event source.")
        .param(
            "boolean",
            "receiveUserInterfaceEvents",
            "Whether to receive internal user interface events",
            false)
        .param(
            "boolean",
            "receiveInternalEvents",
            "Whether to receive all internal events. Requires an admin user or one "
                + "with the 'eavesdrop' permission.",
            false)
        .verb("get")
        .handler(new HttpToEventSourceHandler(_eventObservationService));

    // Same stream as above, with a path segment for filtering. The "type" parameter defaults to
    // the empty string.
    eventsGroup
        .method("eventsOfType", "events/{type}", "CaptureCast event source.")
        .param(
            "string",
            "type",
            "Type of events to filter for. Can be a category (userInterface or "
                + "internal) or a specific event type.",
            "")
        .param(
            "boolean",
            "receiveUserInterfaceEvents",
            "Whether to receive internal user interface events",
            false)
        .param(
            "boolean",
            "receiveInternalEvents",
            "Whether to receive all internal events. Requires an admin user or one "
                + "with the 'eavesdrop' permission.",
            false)
        .verb("get")
        .handler(new HttpToEventSourceHandler(_eventObservationService));

    // V2 API definitions

    new LoginsAPI(
        _facade,
        (OAuthProxy) _facade.retrieveProxy(OAuthProxy.NAME),
        builder);

    // Fully qualified because the v1 MediaPackagesAPI import already uses the simple name.
    new cattura.web.api.v2.MediaPackagesAPI(
        _facade,
        mediaPackagesProxy, builder);

    new TasksAPI(
        _facade,
        (TaskQueueProxy) _facade.retrieveProxy(TaskQueueProxy.NAME), builder);

    new SessionsAPI(
        (CaptureStateProxy) _facade.retrieveProxy(
            CaptureStateProxy.NAME), mediaPackagesProxy, builder);

    new DebugAPI(
        (SettingsProxy) _facade.retrieveProxy(SettingsProxy.NAME),
        (MediaProcessingProxy) _facade.retrieveProxy(MediaProcessingProxy.NAME),
        publishingProxy, (LoggingProxy) _facade.retrieveProxy(LoggingProxy.NAME), builder);

    // Runs after all Java-defined APIs are registered and before the describe routes are added.
    loadJavascriptAPIs(builder);

    var rest = new Rest(server);
    // A bare describe URL is redirected to the "basic" format. Example: /api/V1/describe redirects
    // to /api/v1/describe/basic.
    rest.GET("/api/{version}/describe", (request, response, control) -> {
      var version = Rest.stringParam(request, "version").toLowerCase();
      rest.redirect(
          response, "/api/{version}/describe/{format}", "version", version, "format", "basic");
    });
    rest.GET(
        "/api/{version}/describe/{format}",
        (request, response, control) -> {
          var formatName = Rest.stringParam(request, "format").toLowerCase();
          // Unlike the redirect route, the version here is read as an integer.
          var version = Rest.intParam(request, "version");

          APIDescriptionFormat format;
          // An unknown name, such as "basic" when no such entry is registered, resolves to the
          // "default" JSON format.
          if (APIDescriptionFormat.FORMATS.containsKey(formatName))
            format = APIDescriptionFormat.FORMATS.get(formatName);
          else format = APIDescriptionFormat.FORMATS.get("default");

          // The linked map keeps query options in request order for the format.
          var options = Maps.<String, Object>newLinkedHashMap();
          for (var key : request.queryParamKeys())
            options.put(key, request.queryParam(key));

          // The Host header is passed along so the description can refer to the host the client
          // used.
          response
              .header("Content-Type", format.contentType())
              .content(
                  format.describe(builder, version, request.header("Host"), options))
              .end();
        });

    // Sent last, so listeners get a builder that already holds every built-in, scripted and
    // describe route.
    _facade.sendNotification("EMIT_EVENT", new BuildAPIEvent(builder));
    return builder;
  }

  /**
   * Any failure, in engine setup or while evaluating the script, is reported as a HANDLE_EXCEPTION
   * notification instead of being thrown. The caller therefore still registers the describe routes
   * and emits BuildAPIEvent.
   */
  private void loadJavascriptAPIs(APIBuilder builder) {
    try {
      var manager = new ScriptEngineManager();
      var engine = manager.getEngineByName("rhino-nonjdk");

      var modules = Modules.forEngine(engine);
      // require() resolves modules relative to the plugin root folder.
      modules.setIncludePaths(ImmutableList.of(_info.getRoot().get()));
      modules.addModule("facade", _facade);
      JavascriptHelpers.getJavaScriptHelperModules().forEach(modules::addModule);

      // These engine-scope bindings become globals for configurationApi.js. "builder" lets the
      // script add its own API methods.
      var bindings = engine.getBindings(ScriptContext.ENGINE_SCOPE);
      bindings.put("require", modules.requirer());
      bindings.put("builder", builder);
      bindings.put("LOGGER", _info.getLogger());
      bindings.put("videoDeviceThumbnailHandler", new VideoDeviceThumbnailHandler(_facade));
      bindings.put(
          "callPluginServiceHandler",
          new CallPluginServiceHandler(
              JSON,
              (PluginProxy) _facade.retrieveProxy(PluginProxy.NAME),
              (MediaProcessingProxy) _facade.retrieveProxy(MediaProcessingProxy.NAME)));

      // try-with-resources closes the reader even when evaluation throws.
      try (var api = new FileReader(_info.getResource("configurationApi.js"))) {
        engine.eval(api);
      }
    } catch (Exception exception) {
      _facade.sendNotification("HANDLE_EXCEPTION", exception);
    }
  }

  /**
   * Static, so it can be called without a plugin instance; it uses the shared serializer and calls
   * getOrRethrow on its result.
   */
  public static String stringify(Object object) {
    return JSON.stringify(object).getOrRethrow();
  }

  /**
   * Inner, non-static class so it can reach the plugin's facade. The key proxy is looked up anew
   * on every request.
   */
  private class APIKeyAuthenticator implements Authenticator {
    private static final String BEARER_PREFIX = "Bearer ";

    @Override
    public Optional<User> apply(HttpRequest request) {
      try {
        var apiKeyProxy = (APIKeyProxy) _facade.retrieveProxy(APIKeyProxy.NAME);

        var authHeader = request.header("authorization");
        // The prefix check is case-sensitive and needs exactly one space. Example: "Bearer abc123"
        // looks up key "abc123", while "bearer abc123" or a missing header yields empty.
        if (Strings.isNullOrEmpty(authHeader) || !authHeader.startsWith(BEARER_PREFIX))
          return Optional.empty();

        // An unknown key also yields empty. A match is wrapped as an APIUser.
        return apiKeyProxy
            .getKeyByKey(authHeader.substring(BEARER_PREFIX.length()))
            .map(APIKeyProxy.APIUser::new);
      } catch (Exception ex) {
        // Any failure during lookup is rethrown unchecked, wrapping the original exception.
        throw new RuntimeException(ex);
      }
    }
  }
}
