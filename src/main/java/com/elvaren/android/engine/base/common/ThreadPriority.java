package com.elvaren.android.engine.base.common;

import android.os.Process;

public class ThreadPriority {

    /**
     * Despite its name, this applies URGENT_DISPLAY priority to the calling thread.
     */
    public static void setBackgroundPriority(String name) {
        ThreadPriority.setThreadPriority(name, Process.THREAD_PRIORITY_URGENT_DISPLAY, 0);
    }

    // name and display are not used; only the priority is applied to the calling thread
    static void setThreadPriority(String name, int priority, int display){
        Process.setThreadPriority(priority);
    }
}
