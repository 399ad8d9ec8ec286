/*
 * Renders a home-screen widget from a JSON snapshot that the app stores in shared preferences. The
 * widget shows the current Monday-to-Sunday week's hours, its pay or count of worked days, a
 * bitmap bar chart and action buttons. save writes the snapshot, then refresh redraws every placed
 * instance and ClockNotice.sync runs. onUpdate and size changes redraw single ids through draw,
 * which re-reads the snapshot each time. The clock-in button broadcasts back to this provider and
 * is handled in onReceive, while the log and clock-out buttons launch MainActivity with an action
 * extra.
 */
package com.DORLARO.hourledger

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.widget.RemoteViews
import org.json.JSONObject
import java.util.Calendar
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Home-screen widget: the current Monday–Sunday week as a row of little bars
 * with the week's hours and pay above them, plus a log button and a
 * clock in / clock out button.
 */
class WeekWidget : AppWidgetProvider() {

    /**
     * Each id is drawn independently, so each one re-reads the stored snapshot.
     */
    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
        for (id in ids) draw(context, manager, id)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The clock-in broadcast is consumed here and returns early, while every other action
        // falls through to the default dispatch, which calls onUpdate and
        // onAppWidgetOptionsChanged.
        if (intent.action == ACTION_CLOCK_IN_TAP) {
            // Only clock in when not already clocked in.
            if (!ClockEvents.isClockedIn(context, summary(context))) {
                ClockEvents.add(context, "in", "widget")
            }
            return
        }
        super.onReceive(context, intent)
    }

    /**
     * A resize must redraw, because the wide, tall and clock-button visibility in draw depends on
     * the reported size.
     */
    override fun onAppWidgetOptionsChanged(
        context: Context, manager: AppWidgetManager, appWidgetId: Int, newOptions: Bundle,
    ) = draw(context, manager, appWidgetId)

    companion object {
        const val PREFS = "hl_widget"
        const val KEY_DATA = "data"
        // openApp puts ACTION_LOG or ACTION_CLOCK_OUT under this key for MainActivity to read.
        const val EXTRA_ACTION = "hl_action"
        const val ACTION_LOG = "log"
        const val ACTION_CLOCK_IN = "clockin"
        const val ACTION_CLOCK_OUT = "clockout"
        // Only draw builds an intent with this action and only onReceive matches it.
        private const val ACTION_CLOCK_IN_TAP = "com.uvdevelops.hourledger.WIDGET_CLOCK_IN"

        /** The snapshot the app last wrote, or null before the first save. */
        fun summary(context: Context): JSONObject? = try {
            // A missing key or malformed JSON both give null, which draw shows as the "Open app"
            // state.
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_DATA, null)?.let { JSONObject(it) }
        } catch (e: Exception) { null }

        /** Store the snapshot the app computed, redraw every widget, and
         *  sync the clock notice. */
        fun save(context: Context, json: String) {
            // apply updates the in-memory preferences at once, so the summary reads made during
            // refresh already see the new json.
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_DATA, json).apply()
            refresh(context)
            ClockNotice.sync(context)
        }

        fun refresh(context: Context) {
            val mgr = AppWidgetManager.getInstance(context)
            for (id in mgr.getAppWidgetIds(ComponentName(context, WeekWidget::class.java))) draw(context, mgr, id)
        }

        // Calendar months count from zero, hence the +1, so month index 2 is printed as "03".
        private fun iso(c: Calendar) = String.format(Locale.US, "%04d-%02d-%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH))
        private val MONTHS = arrayOf("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec")
        private val DAY_LETTERS = arrayOf("M", "T", "W", "T", "F", "S", "S")

        private fun fmtHours(h: Double): String {
            // Rounds to whole minutes, so 7.75 becomes 465 min and prints "7h 45m", while 8.0
            // prints just "8h".
            val min = (h * 60).roundToInt(); val hr = min / 60; val mm = min % 60
            return if (mm == 0) "${hr}h" else "${hr}h ${mm}m"
        }
        // Uses grouping and two decimals, so 1234.5 prints "CA$1,234.50".
        private fun money(v: Double): String = "CA$" + String.format(Locale.US, "%,.2f", v)

        private fun draw(context: Context, manager: AppWidgetManager, id: Int) {
            val s = summary(context)
            val days = s?.optJSONObject("days")
            // Pay is shown by default, both when the key is absent and when there is no snapshot.
            val showPay = s?.optBoolean("showPay", true) ?: true
            val accent = try {
                // An unparseable accent string falls back to the same default color.
                Color.parseColor(s?.optString("accent", "#50b99a") ?: "#50b99a")
            } catch (e: Exception) { Color.parseColor("#50b99a") }

            // The calendar week the phone is in right now, Monday first.
            val now = Calendar.getInstance()
            val dow = now.get(Calendar.DAY_OF_WEEK) // SUN = 1
            val monday = (now.clone() as Calendar).apply {
                // Steps back to Monday: on a Wednesday (4) the offset is MONDAY(2) − 4 = −2, and
                // Sunday (1) goes back six days because the week starts on Monday.
                add(Calendar.DAY_OF_MONTH, if (dow == Calendar.SUNDAY) -6 else (Calendar.MONDAY - dow))
            }
            // Index 0 is Monday and 6 is Sunday, so a Wednesday gives 4 − 2 = 2, which matches the
            // bar order in bars.
            val todayIdx = if (dow == Calendar.SUNDAY) 6 else dow - Calendar.MONDAY
            val hours = DoubleArray(7)
            var weekHours = 0.0
            var weekPay = 0.0
            val day = (monday.clone() as Calendar)
            for (i in 0 until 7) {
                // Days are looked up by ISO date key, and a missing entry leaves 0 hours and adds
                // no pay.
                val e = days?.optJSONObject(iso(day))
                if (e != null) {
                    hours[i] = e.optDouble("h", 0.0); weekHours += hours[i]; weekPay += e.optDouble("p", 0.0)
                }
                day.add(Calendar.DAY_OF_MONTH, 1)
            }
            val sun = (monday.clone() as Calendar).apply { add(Calendar.DAY_OF_MONTH, 6) }
            // The month name of the end day appears only when the week crosses a month, giving
            // "Jan 29 – Feb 4" but "Mar 3 – 9".
            val range = "${MONTHS[monday.get(Calendar.MONTH)]} ${monday.get(Calendar.DAY_OF_MONTH)} – " +
                (if (monday.get(Calendar.MONTH) == sun.get(Calendar.MONTH)) "" else "${MONTHS[sun.get(Calendar.MONTH)]} ") +
                sun.get(Calendar.DAY_OF_MONTH)

            val views = RemoteViews(context.packageName, R.layout.widget_week)

            views.setTextViewText(R.id.w_range, range)
            // With no snapshot the hours and pay lines read "Open app" / "to start".
            views.setTextViewText(R.id.w_hours, if (s == null) "Open app" else fmtHours(weekHours))
            if (s == null) {
                views.setTextViewText(R.id.w_pay, "to start")
                views.setTextColor(R.id.w_pay, Color.parseColor("#8A8A8A"))
            } else if (showPay) {
                views.setTextViewText(R.id.w_pay, money(weekPay))
                views.setTextColor(R.id.w_pay, accent)
            } else {
                // With pay hidden, a day counts as worked only if its hours are positive.
                val worked = hours.count { it > 0 }
                views.setTextViewText(R.id.w_pay, "$worked " + (if (worked == 1) "day" else "days") + " worked")
                views.setTextColor(R.id.w_pay, Color.parseColor("#8A8A8A"))
            }
            // RemoteViews.setColorStateList exists only from API 31, so older devices keep the
            // layout's own button tint.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                views.setColorStateList(R.id.w_log, "setBackgroundTintList", ColorStateList.valueOf(accent))
            }

            // Size-aware: a resized widget shows whole bits, never half a chart.
            val opts = manager.getAppWidgetOptions(id)
            // If no size is reported, the defaults count as both wide and tall.
            val minWidth = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 250)
            val wide = minWidth >= 220
            val tall = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 110) >= 100
            views.setViewVisibility(R.id.w_bars, if (wide) View.VISIBLE else View.GONE)
            views.setViewVisibility(R.id.w_btns, if (tall) View.VISIBLE else View.GONE)
            // The bitmap is built only when the chart is visible.
            if (wide) views.setImageViewBitmap(R.id.w_bars, bars(context, hours, todayIdx, accent))

            // Tapping anywhere else opens the app.
            views.setOnClickPendingIntent(R.id.w_root, openApp(context, null, 0))
            // An open clock session swaps the invite for a live stopwatch.
            val clockedSince = if (s != null) ClockEvents.clockedInSince(context, s) else null
            if (clockedSince != null) {
                // Convert the wall-clock start into the elapsed-realtime base
                // the chronometer counts from.
                val sinceElapsed = SystemClock.elapsedRealtime() -
                    (System.currentTimeMillis() - clockedSince).coerceAtLeast(0)
                views.setChronometer(R.id.w_timer, sinceElapsed, "Clocked in %s", true)
                views.setViewVisibility(R.id.w_timer, View.VISIBLE)
                views.setTextViewText(R.id.w_log, "Clock out")
                // Request codes 0, 1 and 2 keep the three activity PendingIntents separate, since
                // extras do not make PendingIntents distinct and FLAG_UPDATE_CURRENT would
                // otherwise overwrite one action with another.
                views.setOnClickPendingIntent(R.id.w_log, openApp(context, ACTION_CLOCK_OUT, 2))
                views.setViewVisibility(R.id.w_clock, View.GONE)
            } else {
                // A stopped chronometer is reset here, so a timer from an earlier clocked-in draw
                // stops counting.
                views.setChronometer(R.id.w_timer, SystemClock.elapsedRealtime(), null, false)
                views.setViewVisibility(R.id.w_timer, View.GONE)
                views.setTextViewText(R.id.w_log, context.getString(R.string.widget_log))
                views.setOnClickPendingIntent(R.id.w_log, openApp(context, ACTION_LOG, 1))

                // The clock-in button needs a saved snapshot and enough width.
                views.setViewVisibility(R.id.w_clock, if (s != null && minWidth >= 200) View.VISIBLE else View.GONE)
                val tap = Intent(context, WeekWidget::class.java).setAction(ACTION_CLOCK_IN_TAP)
                views.setOnClickPendingIntent(
                    R.id.w_clock,
                    PendingIntent.getBroadcast(context, 3, tap, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT),
                )
            }
            manager.updateAppWidget(id, views)
        }

        /** Open the app. [openAction] rides along so MainActivity lands on
         *  the right screen. */
        private fun openApp(context: Context, openAction: String?, requestCode: Int): PendingIntent {
            val launch = Intent(context, MainActivity::class.java)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            if (openAction != null) launch.putExtra(EXTRA_ACTION, openAction)
            // FLAG_IMMUTABLE fixes the intent, and FLAG_UPDATE_CURRENT refreshes the extras on a
            // PendingIntent that already exists for the same request code.
            return PendingIntent.getActivity(context, requestCode, launch, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        }

        /** The seven bars, rendered as one bitmap, scaled to at least 8h,
         *  with today drawn solid. */
        private fun bars(context: Context, hours: DoubleArray, today: Int, accent: Int): Bitmap {
            val d = context.resources.displayMetrics.density
            // Sizes are in dp scaled by density, so the chart is 150×74 dp on any screen.
            val w = (150 * d).roundToInt(); val h = (74 * d).roundToInt()
            val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            val c = Canvas(bmp)
            val p = Paint(Paint.ANTI_ALIAS_FLAG)
            val labelH = 14 * d; val gap = 7 * d
            // Seven bars and six gaps fill the whole width exactly.
            val barW = (w - gap * 6) / 7f
            // Bars scale to the larger of 8h and the week's maximum, so a 4h peak fills half the
            // track and a 10h peak fills all of it.
            val scale = maxOf(8.0, hours.maxOrNull() ?: 0.0)
            val top = h - labelH - 4 * d
            p.textSize = 10.5f * d
            p.textAlign = Paint.Align.CENTER
            for (i in 0 until 7) {
                val left = i * (barW + gap)
                val right = left + barW
                // Track
                p.color = Color.parseColor("#1F1F1F")
                c.drawRoundRect(RectF(left, 0f, right, top), barW / 2, barW / 2, p)
                // Fill
                if (hours[i] > 0) {
                    // Fill height is never less than the bar width, so even a few minutes still
                    // draws a full round cap.
                    val fh = maxOf(barW.toDouble(), (top * (hours[i] / scale))).toFloat()
                    // Other days keep the accent's RGB with alpha 0xA6, about 65% opacity, while
                    // today uses the solid accent.
                    p.color = if (i == today) accent else (accent and 0xFFFFFF) or 0xA6000000.toInt()
                    c.drawRoundRect(RectF(left, top - fh, right, top), barW / 2, barW / 2, p)
                }
                // Day letter
                p.color = if (i == today) Color.WHITE else Color.parseColor("#6B6B6B")
                p.typeface = if (i == today) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
                // Letters sit centered under each bar, with the baseline 2 dp above the bottom
                // inside the label band.
                c.drawText(DAY_LETTERS[i], left + barW / 2, h - 2 * d, p)
            }
            return bmp
        }
    }
}
