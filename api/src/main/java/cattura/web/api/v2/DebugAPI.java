/*
 * Serves two debug endpoints under the "debug" API group: one streams live log output to the
 * client, and one reports the agent processes with their JMX details and resource stats. The
 * constructor creates the group, registers annotated methods through addMethodsFrom, and registers
 * the log-following handler by hand. getProcesses lists this JVM, each recording module and the
 * publishing module, and matches every pid against a single top snapshot. ProcessVO holds one row
 * of that result.
 */
package cattura.web.api.v2;

import cattura.agents.configuration.model.proxies.LoggingProxy;
import cattura.agents.configuration.model.proxies.SettingsProxy;
import cattura.agents.configuration.model.proxies.capture.MediaProcessingProxy;
import cattura.agents.configuration.model.proxies.integration.PublishingProxy;
import cattura.utils.os.RuntimeUtilities;
import cattura.utils.settings.Settings;
import cattura.web.api.util.ChunkWriter;
import cattura.web.api.util.TopUtils;
import cattura.web.api.vos.APIBuilder;
import cattura.web.api.vos.annotations.API;

import com.cattura.agents.bridge.model.MediaProcessingModule;
import com.google.common.base.Charsets;
import com.google.common.collect.Lists;

import java.beans.ConstructorProperties;
import java.util.List;
import java.util.function.Consumer;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

import lombok.Data;

public class DebugAPI {

    private final SettingsProxy _settingsProxy;
    private final MediaProcessingProxy _mediaProcessingProxy;
    private final PublishingProxy _publishingProxy;
    private final LoggingProxy _loggingProxy;

    private final APIBuilder _builder;
    private final APIBuilder.APIGroup _group;

    public DebugAPI(SettingsProxy settingsProxy,
                    MediaProcessingProxy mediaProcessingProxy,
                    PublishingProxy publishingProxy,
                    LoggingProxy loggingProxy,
                    APIBuilder builder) {
        this._builder = builder;

        this._settingsProxy = settingsProxy;
        this._mediaProcessingProxy = mediaProcessingProxy;
        this._publishingProxy = publishingProxy;
        this._loggingProxy = loggingProxy;

        this._group = this._builder.group("debug", "Debug",
                "Methods to debug CaptureCast.", 2);
        // Picks up getProcesses through its @API.Method annotation, while followLog is registered
        // separately with a handler that writes to the raw response.
        this._group.addMethodsFrom(this);
        this._group.method("followLog", "debug/log",
                "Follows the CaptureCast log.").verb("GET").handler((req, res, ctl) -> {
            // The formatter is fetched once per request and reused for every record sent on this
            // connection.
            Formatter formatter = _loggingProxy.getFormatter();
            ChunkWriter cw = new ChunkWriter(res);
            // Chunked output begins before the callback is added, so the first record can already
            // be written as a chunk.
            cw.startChunks();

            // Stream every subsequent log record to the client as a chunk, until the client has
            // gone and the write fails
            _loggingProxy.addCallback(new Consumer<LogRecord>() {
                @Override
                public void accept(LogRecord record) {
                    try {
                        // Each log record becomes exactly one chunk of UTF-8 bytes.
                        cw.write(formatter.format(record).getBytes(Charsets.UTF_8));
                    } catch (IllegalStateException closed) {
                        // An anonymous class is used instead of a lambda because inside a lambda
                        // this would mean DebugAPI rather than the callback, and removal would not
                        // find the registered consumer.
                        _loggingProxy.removeCallback(this);
                    }
                }
            });
        });
    }

    @API.Method(endpoint = "debug/processes", description = "Returns a list of all CaptureCast processes.", verb = "GET")
    public List<ProcessVO> getProcesses() {
        List<ProcessVO> processes = Lists.newArrayList();

        Settings systemSettings = this._settingsProxy.getSystemSettings();
        // If top fails, getOrRethrow throws and the whole call fails, and every pid below is
        // looked up in this same snapshot.
        TopUtils.TopOutput top = TopUtils.run().getOrRethrow();

        // The configuration agent is this JVM, and its JMX port and host come from system
        // settings, falling back to null when unset.
        int pid = RuntimeUtilities.getPIDOfSelf();
        processes.add(new ProcessVO("Configuration Agent", pid,
                systemSettings.getInteger("jmx-port").orElse(null),
                systemSettings.getString("jmx-host").orElse(null),
                top.get(pid).orElse(null)));

        // Adds one row per recording module, so no modules means no rows from this loop.
        for(MediaProcessingModule module : this._mediaProcessingProxy.getAllMediaProcessingModules()) {
            processes.add(new ProcessVO("Processing Agent (Recording)", module.getPID(),
                    module.getJmxPort(), module.getJmxHost(),
                    top.get(module.getPID()).orElse(null)));
        }

        MediaProcessingModule publishingModule = this._publishingProxy.getPublishingMediaProcessingModule();
        // The publishing row is always appended, so two recording modules give four rows in total.
        processes.add(new ProcessVO("Processing Agent (Publishing)", publishingModule.getPID(),
                publishingModule.getJmxPort(), publishingModule.getJmxHost(),
                top.get(publishingModule.getPID()).orElse(null)));

        return processes;
    }

    @Data
    public static class ProcessVO {
        private final String _label;
        private final int _pid;
        /**
         * Boxed so that a missing port can be null.
         */
        private final Integer _jmxPort;
        private final String _jmxHost;
        /**
         * Null when the top snapshot has no entry for this pid.
         */
        private final TopUtils.TopOutput.TopEntry _stats;

        /**
         * Gives constructor parameters bean names so deserializers can map the "label" through
         * "stats" properties onto this immutable class.
         */
        @ConstructorProperties({ "label", "pid", "jmxPort", "jmxHost", "stats" })
        public ProcessVO(String label, int pid, Integer jmxPort, String jmxHost, TopUtils.TopOutput.TopEntry stats) {
            this._label = label;
            this._pid = pid;
            this._jmxPort = jmxPort;
            this._jmxHost = jmxHost;
            this._stats = stats;
        }
    }

}
