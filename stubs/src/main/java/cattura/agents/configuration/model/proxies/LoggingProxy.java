// Stand-in for the host application, which is not available (see README.md).
package cattura.agents.configuration.model.proxies;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.puremvc.java.multicore.patterns.proxy.Proxy;

/** Stand-in for the host's log: hands every record of this process's log to its callbacks. */
public class LoggingProxy extends Proxy {
    public static final String NAME = "LoggingProxy";
    private final Formatter _formatter = new SimpleFormatter();
    private final List<Consumer<LogRecord>> _callbacks = new CopyOnWriteArrayList<>();

    public LoggingProxy() {
        super(NAME);
        Logger.getLogger("").addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                for (Consumer<LogRecord> callback : _callbacks) {
                    callback.accept(record);
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    public Formatter getFormatter() {
        return _formatter;
    }

    public void addCallback(Consumer<LogRecord> callback) {
        _callbacks.add(callback);
    }

    public void removeCallback(Consumer<LogRecord> callback) {
        _callbacks.remove(callback);
    }
}
