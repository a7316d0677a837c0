// Stand-in for the host application, which is not available (see README.md).
package com.cattura.agents.bridge.model;

import cattura.processor.engine.service.ServiceInspector;


import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import lombok.AccessLevel;
import lombok.Data;
import lombok.Getter;

/**
 * Stand-in for the host's bridge to a processing process (recording or publishing). The stand-in
 * runs in this process, so its PID is this process's.
 */
@Data
public class MediaProcessingModule {
    private final int _PID;
    private final Integer _jmxPort;
    private final String _jmxHost;
    @Getter(AccessLevel.NONE)
    private final Map<String, Plugin> _plugins = new ConcurrentHashMap<>();

    public boolean hasFoundPlugins() {
        return !_plugins.isEmpty();
    }

    public Plugin getPlugin(String id) {
        return id == null ? null : _plugins.get(id);
    }

    public void addPlugin(Plugin plugin) {
        _plugins.put(plugin.getID(), plugin);
    }

    /** A plug-in of the processing process, with its named services. */
    @Data
    public static class Plugin {
        private final String _ID;
        private final String _name;
        @Getter(AccessLevel.NONE)
        private final Map<String, ServiceInspector.Service> _services = new ConcurrentHashMap<>();

        public ServiceInspector.Service getService(String name) {
            return _services.get(name);
        }
    }

    /** A recording session; its root is the media package folder. */
    public static class Session {
        public enum STATE { IDLE, RUNNING, PAUSED }

        /** The state a node of the session reached. */
        public static class NodeState {
            private final STATE _state;

            public NodeState(STATE state) {
                _state = state;
            }
        }

        private final String _root;
        private volatile STATE _state = STATE.RUNNING;
        private final List<Consumer<NodeState>> _stopListeners = new CopyOnWriteArrayList<>();
        private final List<Consumer<STATE>> _stateListeners = new CopyOnWriteArrayList<>();

        public Session(String root) {
            _root = root;
        }

        public String getRoot() {
            return _root;
        }

        public STATE getState() {
            return _state;
        }

        public boolean isStopped() {
            return _state == STATE.IDLE;
        }

        public void onSessionStop(Consumer<NodeState> listener) {
            _stopListeners.add(listener);
        }

        /** Host side: told of every change of state. */
        public void onStateChange(Consumer<STATE> listener) {
            _stateListeners.add(listener);
        }

        public synchronized boolean stop() {
            if (!change(STATE.IDLE)) return false;
            _stopListeners.forEach(listener -> listener.accept(new NodeState(STATE.IDLE)));
            return true;
        }

        public synchronized boolean pause() {
            return _state == STATE.RUNNING && change(STATE.PAUSED);
        }

        public synchronized boolean resume() {
            return _state == STATE.PAUSED && change(STATE.RUNNING);
        }

        private boolean change(STATE state) {
            if (_state == state) return false;
            _state = state;
            _stateListeners.forEach(listener -> listener.accept(state));
            return true;
        }
    }
}
