/*
 * Resyncs the on-shift notice on ClockNotice's tick action and ignores every other broadcast.
 */
package com.DORLARO.hourledger

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

// Receives ClockNotice's five-minute tick; syncing the notice refreshes it and schedules the next.
class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == ClockNotice.ACTION_TICK) ClockNotice.sync(context)
    }
}
