package com.teltazo.tcgooutdriver.servers;

import android.app.ActivityManager;
import android.content.Context;

import java.util.Iterator;
import java.util.List;

// Returns 1 if the package owns the foreground task, 2 if it only has a background task, 3 if it has no task
public class ForegroundChecker{
    public static int getForegroundState(Context context,String packageName) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // The first in the list of RunningTasks is always the foreground task.
        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(20);
        // An empty list skips the loop and returns 3.
        if (taskInfo.isEmpty() || !taskInfo.get(0).topActivity.getPackageName().equals(packageName)) {
            //app is not in the foreground
            Iterator<ActivityManager.RunningTaskInfo> iterator = taskInfo.iterator();
            while (iterator.hasNext()) {
                // Index 0 is checked again here but cannot match, since the top-task test above
                // already failed.
                if (iterator.next().topActivity.getPackageName().equals(packageName)) {
                    //app has a task in the background
                    return 2;
                }
            }
            return 3;
        } else {
            //app is in foreground
            return 1;
        }
    }
}
