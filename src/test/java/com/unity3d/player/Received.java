package com.unity3d.player;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowLog;

/** Reads back what the UnityPlayer stand-in logged, as Unity would have received it. */
public final class Received {
    private Received() {
    }

    /** The messages sent to "gameObject.method", in order. */
    public static List<String> messages(String target) {
        List<String> found = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            if (item.msg.startsWith(target + " ")) {
                found.add(item.msg.substring(target.length() + 1));
            }
        }
        return found;
    }

    /** Waits at most five seconds for answers that come from another thread. */
    public static List<String> await(String target, int count) throws InterruptedException {
        long end = System.nanoTime() + 5_000_000_000L;
        while (messages(target).size() < count && System.nanoTime() < end) {
            Thread.sleep(10);
        }
        return messages(target);
    }
}
