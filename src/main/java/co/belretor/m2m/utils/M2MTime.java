package co.belretor.m2m.utils;

/**
 * A time of day (hour, minute, second) at which an alarm fires.
 */
public class M2MTime {
    private int hour;
    private int minute;
    private int second;

    public M2MTime(int hour, int minute, int second) {
        this.hour = hour;
        this.minute = minute;
        this.second = second;
    }

    public int getHour() {
        return hour;
    }

    public int getMinute() {
        return minute;
    }

    public int getSecond() {
        return second;
    }
}
