package co.belretor.m2m.utils;

import java.util.ArrayList;
import java.util.Timer;

/**
 * Keeps the pending timers of the connection so they can all be cancelled at once.
 */
public class TimerManager {
    private static TimerManager instance = null;
    private final ArrayList<Timer> timers = new ArrayList<>();

    public static synchronized TimerManager shareInstance() {
        if (instance == null) {
            instance = new TimerManager();
        }
        return instance;
    }

    public synchronized void addTask(Timer timer) {
        timers.add(timer);
    }

    public synchronized void removeAllTask() {
        for (Timer timer : timers) {
            timer.cancel();
        }
        timers.clear();
    }
}
