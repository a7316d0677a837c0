// Stand-in for the host application, which is not available (see README.md).
package cattura.utils.time;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/** Stand-in for the host's timers. */
public final class Time {
    private Time() {
    }

    public static final class VO {
        private VO() {
        }

        /** Calls its listener after a time, once or repeatedly. */
        public static class Timeout {
            private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(runnable -> {
                Thread thread = new Thread(runnable, "Timeout timer");
                thread.setDaemon(true);
                return thread;
            });

            private final int _millis;
            private final int _delay;
            private final boolean _repeat;
            private final Listener _listener;
            private ScheduledFuture<?> _future;

            /** Fires after delay + millis, then every millis when repeating; starts at once if asked. */
            public Timeout(int millis, int delay, boolean repeat, boolean start, Listener listener) {
                _millis = millis;
                _delay = delay;
                _repeat = repeat;
                _listener = listener;
                if (start) start();
            }

            public static Timeout countdown(int millis, Listener listener) {
                return new Timeout(millis, 0, false, true, listener);
            }

            public synchronized void start() {
                stop();
                _future = _repeat
                    ? TIMER.scheduleAtFixedRate(this::fire, _delay + _millis, _millis, TimeUnit.MILLISECONDS)
                    : TIMER.schedule(this::fire, _delay + _millis, TimeUnit.MILLISECONDS);
            }

            public synchronized void stop() {
                if (_future != null) _future.cancel(false);
            }

            private void fire() {
                try {
                    if (_listener instanceof Listener.Scheduler) {
                        Listener.Scheduler scheduler = (Listener.Scheduler) _listener;
                        scheduler.onScheduleAttempt();
                        if (!scheduler.getConditionForSchedule()) return;
                    }
                    _listener.onTimeout();
                } catch (RuntimeException exception) {
                    java.util.logging.Logger.getLogger(Timeout.class.getName()).log(java.util.logging.Level.WARNING, "Timeout listener failed", exception);
                }
            }

            public interface Listener {
                void onTimeout();

                /** A listener asked before each firing whether it should fire. */
                interface Scheduler extends Listener {
                    boolean getConditionForSchedule();

                    void onScheduleAttempt();
                }
            }
        }
    }
}
