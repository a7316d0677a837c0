// Stand-in for the host application, which is not available (see README.md).
package cattura.agents.configuration.model.proxies;

import cattura.agents.configuration.model.vos.capture.LectureTemplateOptionHistoryInstance;

import com.cattura.agents.bridge.model.MediaProcessingModule;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.puremvc.java.multicore.patterns.proxy.Proxy;

/** Stand-in for the host's history of verified publishing configurations, by platform. */
public class LectureTemplateOptionHistoryProxy extends Proxy {
    public static final String NAME = "LectureTemplateOptionHistoryProxy";
    private final Map<String, List<LectureTemplateOptionHistoryInstance>> _history = new ConcurrentSkipListMap<>();
    private long _lastTime;

    public LectureTemplateOptionHistoryProxy() {
        super(NAME);
    }

    public Map<String, List<LectureTemplateOptionHistoryInstance>> getHistory() {
        return _history;
    }

    /** Saves a configuration at a time of its own, in milliseconds. */
    public synchronized LectureTemplateOptionHistoryInstance addHistoryInstance(String platform, Map<String, Object> data) {
        _lastTime = Math.max(_lastTime + 1, System.currentTimeMillis());
        var instance = new LectureTemplateOptionHistoryInstance(platform, _lastTime, data);
        _history.computeIfAbsent(platform, key -> new CopyOnWriteArrayList<>()).add(instance);
        return instance;
    }

    public LectureTemplateOptionHistoryInstance getHistoryInstanceForPlatformAndTime(MediaProcessingModule.Plugin platform, long time) {
        if (platform == null) return null;
        return _history.getOrDefault(platform.getID(), List.of()).stream()
            .filter(instance -> instance.getTime() == time)
            .findFirst().orElse(null);
    }

    public void updateHistoryInstance(LectureTemplateOptionHistoryInstance instance) {
        deleteHistoryInstance(instance);
        _history.computeIfAbsent(instance.getPlatform(), key -> new CopyOnWriteArrayList<>()).add(instance);
    }

    public void deleteHistoryInstance(LectureTemplateOptionHistoryInstance instance) {
        _history.getOrDefault(instance.getPlatform(), new CopyOnWriteArrayList<>()).remove(instance);
    }
}
