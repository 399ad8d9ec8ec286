/*
 * Combines the runtime grant with the user's per-app switch to say whether a notification posted
 * now would be allowed.
 */
package com.DORLARO.hourledger

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

// Whether the app may post notifications right now.
object Reminder {

    // Android 13+ needs the POST_NOTIFICATIONS grant; on every version the user can still switch
    // the app's notifications off.
    fun canNotify(context: Context): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) return false
        // A missing NotificationManager counts as false, since null == true is false.
        return context.getSystemService(NotificationManager::class.java)?.areNotificationsEnabled() == true
    }
}
