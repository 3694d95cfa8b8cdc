package ru.calrania.delfinmobile.utils;

import android.os.SystemClock;

public class MyLocker {
    private static long lockedUntil = 0;

    // true: the lock was free and is now held for millis; false: a previous lock still runs.
    public static boolean lock(int millis) {
        long now = SystemClock.uptimeMillis();
        if (now < lockedUntil) return false;
        lockedUntil = now + millis;
        return true;
    }
}
