/*
 * Starts the API plug-in outside its usual host and serves it on 127.0.0.1. start creates a host
 * facade from the data file and registers the plug-in there. It fills the plug-in's injected
 * fields, runs its load methods and routes EMIT_EVENT notifications to its subscribed methods. It
 * then builds the server and publishes a WebServerEvent for it before starting it, so subscribers
 * have received the server before it accepts requests. publish calls each public method annotated
 * with Processor.Subscribe whose type matches the event.
 */
package cattura.web.api.example;

import cattura.agents.configuration.controller.facade.ApplicationFacade;
import cattura.agents.configuration.model.interfaces.Plugin;
import cattura.agents.configuration.model.proxies.PluginProxy;
import cattura.agents.configuration.model.vos.plugin.PluginInfo;
import cattura.web.api.APIPlugin;
import cattura.web.server.proxies.UserSessionProxy;
import cattura.web.server.vos.events.WebServerEvent;

import com.cattura.share.processor.Processor;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.UUID;
import java.util.concurrent.Executors;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;
import org.webbitserver.WebServer;
import org.webbitserver.netty.NettyWebServer;

/**
 * Does the host's part and no more: loads the plug-in into the host's stand-ins and serves its
 * API on 127.0.0.1. Arguments: the host data file, the plug-in root folder and the port.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        // Arguments in order: the host data file, the plug-in root folder and the port.
        WebServer server = start(new File(args[0]), new File(args[1]), Integer.parseInt(args[2]));
        System.out.println("Serving on " + server.getUri());
    }

    public static WebServer start(File hostData, File pluginRoot, int port) throws Exception {
        // The random UUID gives each facade created here a distinct name.
        ApplicationFacade facade = ApplicationFacade.create("host-" + UUID.randomUUID(), hostData);
        PluginInfo.Configuration info = new PluginInfo.Configuration(APIPlugin.NAME, pluginRoot);
        APIPlugin plugin = new APIPlugin();
        info.setInstance(plugin);
        ((PluginProxy) facade.retrieveProxy(PluginProxy.NAME)).addPlugin(info);

        // getDeclaredFields includes private fields, but only those declared in APIPlugin itself;
        // setAccessible allows setting them.
        for (Field field : APIPlugin.class.getDeclaredFields()) {
            field.setAccessible(true);
            if (field.isAnnotationPresent(Plugin.Inject.Info.class)) field.set(plugin, info);
            if (field.isAnnotationPresent(Plugin.Inject.Facade.class)) field.set(plugin, facade);
        }
        // Injection comes first, so load methods see the info and facade. getMethods lists public
        // methods only.
        for (Method method : APIPlugin.class.getMethods())
            if (method.isAnnotationPresent(Plugin.On.Load.class)) method.invoke(plugin);
        facade.registerCommand("EMIT_EVENT", new SimpleCommand() {
            @Override
            public void execute(INotification notification) {
                publish(plugin, notification.getBody());
            }
        });

        // A log follower sends nothing after its request: the server must not close it as a stale
        // keep-alive connection while it follows.
        WebServer server = new NettyWebServer(Executors.newSingleThreadExecutor(),
            new InetSocketAddress("127.0.0.1", port), URI.create("http://127.0.0.1:" + port))
            .staleConnectionTimeout(Long.MAX_VALUE);
        // The event carries the server and the session proxy.
        publish(plugin, new WebServerEvent(server, (UserSessionProxy) facade.retrieveProxy(UserSessionProxy.NAME)));
        // get blocks until the server has started.
        server.start().get();
        return server;
    }

    /** Hands the event to each subscribed method whose type it is. */
    private static void publish(Object plugin, Object event) {
        for (Method method : plugin.getClass().getMethods()) {
            Processor.Subscribe subscribe = method.getAnnotation(Processor.Subscribe.class);
            if (subscribe == null) continue;
            // A type of Object means that the method's first parameter type decides which events
            // it takes.
            Class<?> type = subscribe.type() == Object.class ? method.getParameterTypes()[0] : subscribe.type();
            try {
                if (type.isInstance(event)) method.invoke(plugin, event);
            } catch (ReflectiveOperationException exception) {
                // An exception thrown by the method itself arrives as an InvocationTargetException
                // and is rethrown unchecked here too.
                throw new RuntimeException(exception);
            }
        }
    }
}
