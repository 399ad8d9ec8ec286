package com.DORLARO.hourledger

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.min
import kotlin.math.roundToInt
import org.json.JSONObject

// The persistent "currently on shift" notification.
//
// While clocked in, this keeps one ongoing notification: the running time, the earnings so far,
// a chronometer that needs no updates to tick, and a one-tap clock-out. On Android 16+ it carries
// `setRequestPromotedOngoing` + a ProgressStyle to ask for promotion as a Live Update.
//
// It exists only while clocked in and notifications are allowed. The elapsed time comes from the
// chronometer (base = clock-in), so the only alarm this needs is a 5-minute tick to refresh the
// text and progress.
object ClockNotice {

    private const val NOTE_ID = 4102
    // Its own channel for the clocked-in notice.
    private const val CHANNEL = "clocked_in"
    const val ACTION_TICK = "com.uvdevelops.hourledger.CLOCK_TICK"
    // Progress and text count whole minutes, so a shorter tick buys nothing.
    private const val TICK_MS = 5 * 60_000L

    // Show, or take down. Checks everything itself and is idempotent, so it is safe to call
    // whenever the state may have changed.
    fun sync(context: Context) {
        // The application context keeps the notification and alarm independent of any activity's
        // lifetime.
        val ctx = context.applicationContext
        val summary = WeekWidget.summary(ctx)
        val since = ClockEvents.clockedInSince(ctx, summary)
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        val allowed = since != null && Reminder.canNotify(ctx)
        // When clocked out or notifications are blocked, both the notice and its tick are removed,
        // so no alarm keeps firing.
        if (!allowed) {
            nm.cancel(NOTE_ID)
            scheduleTick(ctx, false)
            return
        }
        // The permission can be revoked between the check and notify. The tick is still scheduled.
        try { nm.notify(NOTE_ID, build(ctx, nm, since!!, summary)) } catch (_: SecurityException) {}
        scheduleTick(ctx, true)
    }

    private fun scheduleTick(ctx: Context, on: Boolean) {
        val am = ctx.getSystemService(AlarmManager::class.java) ?: return
        // The fixed request code and action make this the same PendingIntent every time, so
        // cancel() removes the earlier alarm and at most one tick is pending.
        val pi = PendingIntent.getBroadcast(ctx, 60, Intent(ctx, ReminderReceiver::class.java).setAction(ACTION_TICK),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        am.cancel(pi)
        // A one-shot alarm that may fire during Doze. RTC does not wake the device.
        if (on) am.setAndAllowWhileIdle(AlarmManager.RTC,
            System.currentTimeMillis() + TICK_MS, pi)
    }

    // Tap → the app; the Clock out action passes "clockout" as hl_action.
    private fun open(ctx: Context, action: String?, req: Int): PendingIntent {
        val i = Intent(ctx, MainActivity::class.java)
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        if (action != null) i.putExtra("hl_action", action)
        // Request codes 50 and 51 differ, so under FLAG_UPDATE_CURRENT the clock-out extra does
        // not overwrite the tap intent.
        return PendingIntent.getActivity(ctx, req, i, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }

    private fun dur(minutes: Int): String {
        // For example, 135 gives "2h 15m", 120 gives "2h" and 0 gives "0m".
        val h = minutes / 60; val m = minutes % 60
        return when {
            h == 0 -> "${m}m"
            m == 0 -> "${h}h"
            else -> "${h}h ${m}m"
        }
    }

    private fun build(ctx: Context, nm: NotificationManager, since: Long, summary: JSONObject?): Notification {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the channel only when missing, so the user's edits to it survive.
            if (nm.getNotificationChannel(CHANNEL) == null) {
                val ch = NotificationChannel(CHANNEL, "Clocked in", NotificationManager.IMPORTANCE_DEFAULT)
                ch.description = "Your shift's running time and pay while you're clocked in"
                // Sound and vibration are set only here, when the channel is first created.
                ch.setSound(null, null)
                ch.enableVibration(false)
                nm.createNotificationChannel(ch)
            }
        }
        val b = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(ctx, CHANNEL)
                else Notification.Builder(ctx).setPriority(Notification.PRIORITY_DEFAULT)
        val accent = try { Color.parseColor(summary?.optString("accent", "#e8732e") ?: "#e8732e") }
                     catch (e: Exception) { Color.parseColor("#e8732e") }
        val rate = summary?.optDouble("rate", 0.0) ?: 0.0
        val hidden = summary?.optBoolean("hidden", false) ?: false
        val shiftMin = (((summary?.optDouble("shiftH", 8.0) ?: 8.0)
            .takeIf { it in 1.0..16.0 } ?: 8.0) * 60).roundToInt()
        // Clamped at 0 so a clock-in time ahead of the device clock doesn't show negative time.
        val elapsedMin = Math.max(0, (System.currentTimeMillis() - since) / 60_000L).toInt()
        val started = DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(since))
        // For example, 90 minutes at rate 20 gives 1.5 × 20 = "CA$30.00". Locale.US fixes the
        // separators.
        val earned = String.format(Locale.US, "CA\$%,.2f", elapsedMin / 60.0 * rate)

        val text = when {
            // This branch is checked first, so dur(shiftMin - elapsedMin) below never gets a
            // negative value.
            elapsedMin >= shiftMin -> "Past your usual ${dur(shiftMin)} shift — clock out when you\u2019re done"
            hidden || rate <= 0 -> "Started $started · ${dur(shiftMin - elapsedMin)} to your usual shift"
            else -> "\u2248 $earned earned so far · started $started"
        }
        b.setSmallIcon(R.drawable.ic_notify)
            .setContentTitle("On shift")
            .setContentText(text)
            .setSubText(if (hidden || rate <= 0) "Clocked in" else "\u2248 $earned")
            .setWhen(since)
            .setShowWhen(true)
            .setUsesChronometer(true)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setColor(accent)
            .setContentIntent(open(ctx, null, 50))
            .addAction(Notification.Action.Builder(null, "Clock out", open(ctx, "clockout", 51)).build())
            .setCategory(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) Notification.CATEGORY_STOPWATCH else Notification.CATEGORY_STATUS)

        // Android 16, the first level with ProgressStyle and promoted ongoing notifications.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.BAKLAVA) {
            // A progress bar toward the usual shift, capped at it (the overshoot lives in the
            // text). requestPromotedOngoing asks for Live Update promotion; shortCriticalText
            // gives the status chip the running time.
            b.setStyle(
                Notification.ProgressStyle()
                    .setStyledByProgress(true)
                    .setProgress(min(elapsedMin, shiftMin))
                    .addProgressSegment(Notification.ProgressStyle.Segment(shiftMin).setColor(accent))
            ).setShortCriticalText(dur(elapsedMin))
             .setRequestPromotedOngoing(true)
        } else {
            b.setStyle(Notification.BigTextStyle().bigText(text))
            // Progress is capped at the shift length, so the bar stays full once the shift is
            // overrun.
            b.setProgress(shiftMin, min(elapsedMin, shiftMin), false)
        }
        return b.build()
    }
}
