// Stand-in for the host application, which is not available (see README.md).
package cattura.agents.configuration.controller.facade;

import cattura.agents.configuration.controller.commands.HostCommand;
import cattura.agents.configuration.model.proxies.FileStorageProxy;
import cattura.agents.configuration.model.proxies.LectureTemplateOptionHistoryProxy;
import cattura.agents.configuration.model.proxies.LoggingProxy;
import cattura.agents.configuration.model.proxies.PluginProxy;
import cattura.agents.configuration.model.proxies.SettingsProxy;
import cattura.agents.configuration.model.proxies.TaskQueueProxy;
import cattura.agents.configuration.model.proxies.capture.CaptureSessionProxy;
import cattura.agents.configuration.model.proxies.capture.CaptureStateProxy;
import cattura.agents.configuration.model.proxies.capture.CaptureTemplateProxy;
import cattura.agents.configuration.model.proxies.capture.DeviceProxy;
import cattura.agents.configuration.model.proxies.capture.MediaPackageProxy;
import cattura.agents.configuration.model.proxies.capture.MediaProcessingProxy;
import cattura.agents.configuration.model.proxies.integration.OAuthProxy;
import cattura.agents.configuration.model.proxies.integration.PublishingProxy;
import cattura.utils.os.RuntimeUtilities;
import cattura.utils.parsing.JSON;
import cattura.utils.settings.Settings;
import cattura.web.server.interfaces.User;
import cattura.web.server.proxies.AuthenticationProxy;
import cattura.web.server.proxies.UserSessionProxy;

import com.cattura.agents.bridge.model.MediaProcessingModule;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.puremvc.java.multicore.patterns.facade.Facade;

/**
 * Stand-in for the host application's facade. It registers the host's proxies, made from the
 * host data file, and its commands; all state but the host data starts empty, in memory.
 */
public class ApplicationFacade extends Facade {
    protected ApplicationFacade(String key) {
        super(key);
    }

    /** The host data: users, roles, devices, storage, providers, platforms and settings. */
    @SuppressWarnings("unchecked")
    public static ApplicationFacade create(String key, File hostData) throws IOException {
        Map<String, Object> host = JSON.JSON.parse(Files.asCharSource(hostData, StandardCharsets.UTF_8).read(), Map.class).getOrRethrow();
        File base = hostData.getAbsoluteFile().getParentFile();
        for (Map<String, Object> role : (List<Map<String, Object>>) host.getOrDefault("roles", List.of()))
            User.Role.register(new User.Role((String) role.get("name"), ((List<String>) role.getOrDefault("permissions", List.of())).toArray(new String[0])));
        Settings settings = new Settings.Default((Map<String, Object>) host.getOrDefault("settings", Map.of()));
        int pid = RuntimeUtilities.getPIDOfSelf();
        Integer jmxPort = settings.getInteger("jmx-port").orElse(null);
        String jmxHost = settings.getString("jmx-host").orElse(null);
        MediaProcessingModule publishing = new MediaProcessingModule(pid, jmxPort, jmxHost);
        for (Map<String, Object> platform : (List<Map<String, Object>>) host.getOrDefault("platforms", List.of()))
            publishing.addPlugin(new MediaProcessingModule.Plugin((String) platform.get("id"), (String) platform.get("name")));

        ApplicationFacade facade = new ApplicationFacade(key);
        facade.registerProxy(new SettingsProxy(settings));
        facade.registerProxy(new UserSessionProxy());
        facade.registerProxy(new AuthenticationProxy((List<Map<String, Object>>) host.getOrDefault("users", List.of())));
        facade.registerProxy(new DeviceProxy((List<Map<String, Object>>) host.getOrDefault("devices", List.of()), base));
        facade.registerProxy(new FileStorageProxy(new File(base, (String) host.getOrDefault("storage", "storage"))));
        facade.registerProxy(new MediaPackageProxy());
        facade.registerProxy(new CaptureTemplateProxy());
        facade.registerProxy(new CaptureStateProxy());
        facade.registerProxy(new CaptureSessionProxy((String) host.getOrDefault("defaultCaptureTitle", "Capture"),
            Boolean.TRUE.equals(host.get("concurrentCapture"))));
        facade.registerProxy(new MediaProcessingProxy(new MediaProcessingModule(pid, jmxPort, jmxHost)));
        facade.registerProxy(new PublishingProxy(publishing));
        facade.registerProxy(new LectureTemplateOptionHistoryProxy());
        facade.registerProxy(new TaskQueueProxy());
        facade.registerProxy(new OAuthProxy(List.of(JSON.JSON.convert(host.getOrDefault("providers", List.of()), OAuthProxy.Provider[].class).getOrRethrow()),
            (String) host.get("portalUrl"), (String) host.get("portalToken")));
        facade.registerProxy(new LoggingProxy());
        facade.registerProxy(new PluginProxy());
        HostCommand.registerAll(facade);
        return facade;
    }
}
