/*
 * A stopwatch that keeps hours, minutes, seconds, tenths and leftover milliseconds as separate
 * counters. Each elapseTime call adds the wall-clock time since the previous call and carries
 * overflow upward. pause and resume reset the timestamp, so the paused span is never added.
 * lapTime reports the time since the previous lap, and toString formats the current value.
 */
package com.brinedor.activity.driver;

public class Timer {
    private int hour;
    private int minute;
    private int second;
    private int decSecond; 	// 1/10 秒
    private int millSecond; // 毫秒
    /**
     * -1 means paused or not yet started; the next elapseTime then measures from that call and
     * adds about zero.
     */
    private long curTimeInMills = -1;
    private long lastTimeInMills = -1;
    /**
     * Total milliseconds at the previous lap, 0 after construction or reset.
     */
    private long lastLapend;

    Timer(int h, int m, int s) {
        setHour(h);
        setMinute(m);
        setSecond(s);
        setDecSecond(0);
        lastLapend = 0;
    }

    public int[] elapseTime() {
        setTimeInMills();
        elaspeTime();
        int[] times = {hour, minute, second, decSecond};
        return times;
    }

    public long[] lapTime() {
        // Converts the counters to milliseconds. Example: 1 h 2 min 5.3 s after a lap at 0 gives
        // ret 3725300, which splits into 1, 2, 5 and 3 tenths.
        long curTime = hour * 3600 * 1000 + minute * 60 * 1000 + second * 1000 + decSecond * 100 + millSecond;
        long ret = curTime - lastLapend;
        lastLapend = curTime;
        long[] lap = new long[4];
        lap[3] = (ret % 1000) / 100;
        lap[0] = ((ret / 1000) / 3600);
        lap[1] = ((ret / 1000) % 3600) / 60;
        lap[2] = (ret / 1000) % 60;
        return lap;
    }

    public void pause() {
        curTimeInMills = -1;
    }
    public void resume() {
        // Sets the reference time to now, so the next tick counts only from resume.
        curTimeInMills = System.currentTimeMillis();
    }
    public void reset() {
        pause();
        init(0, 0, 0, 0);
        lastLapend = 0;
    }
    @Override
    public String toString() {
        return String.format("%02d:%02d:%02d.%d", hour, minute, second, decSecond);
    }
    public void init(int hour, int minute, int second, int decSecond) {
        setHour(hour);
        setMinute(minute);
        setSecond(second);
        setDecSecond(decSecond);
    }

    public int getHour() {
        return hour;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public int getMinute() {
        return minute;
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }

    public int getSecond() {
        return second;
    }

    public void setSecond(int second) {
        this.second = second;
    }
    public int getDecSecond() {
        return decSecond;
    }

    public void setDecSecond(int decSecond) {
        this.decSecond = decSecond;
    }

    private void setTimeInMills() {
        if (-1 == curTimeInMills) {
            curTimeInMills = System.currentTimeMillis();
        }
        lastTimeInMills = curTimeInMills;
        curTimeInMills = System.currentTimeMillis();
    }
    private void elaspeTime() {
        long tick = curTimeInMills - lastTimeInMills;

        // Remainders under 100 ms accumulate in millSecond; for example, 50 ms left over plus a 70
        // ms tick gives 120, carrying 1 tenth and leaving 20. Each larger unit is checked only
        // after the smaller one overflows.
        millSecond += tick;
        if (millSecond >= 100) {
            decSecond += millSecond / 100;
            millSecond %= 100;
            if (decSecond >= 10) {
                second += decSecond / 10;
                decSecond %= 10;
                if (second >= 60) {
                    minute += second / 60;
                    second %= 60;
                    if (minute >= 60) {
                        hour += minute / 60;
                        minute %= 60;
                    }
                }
            }
        }
    }

    /**
     * Just a test interface.
     */
    public static void main(String[] args) {
        Timer t = new Timer(0, 0, 5);
        try {
            // Waits for one byte from standard input, then prints the running time about every 10
            // ms until an exception is thrown.
            System.in.read();
            for (;;) {
                t.elapseTime();
                System.out.println(t.toString());
                Thread.sleep(10);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
