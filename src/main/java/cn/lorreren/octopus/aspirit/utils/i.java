/*
 * Sends each message to Android's debug log, tagged "octopus".
 */
package cn.lorreren.octopus.aspirit.utils;

import android.util.Log;

/**
 * The SDK's log.
 */
public class i {
    public static void b(String msg) {
        Log.d("octopus", msg);
    }
}
