package com.ixdevo.abb.actions;

import android.app.Activity;

import com.ixdevo.abb.AppConfig;
import com.ixdevo.abb.util.PermissionChecker;

/**
 * Runs a download once the storage permission is there; until then AppConfig keeps it and
 * MainActivity runs it when the permission is granted.
 */
public class PendingActionRunner {

    public static void run(DownloadAction action, Activity activity) {
        if (PermissionChecker.checkOrRequest(activity, 1))
            action.run(activity);
        else
            AppConfig.getInstance().pendingTask = action;
    }
}
