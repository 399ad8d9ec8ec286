/*
 * Checks what WeekWidget draws from the stored snapshot and what its buttons do. The tests cover
 * the week's hours and pay, or the count of days worked when pay is hidden, views hidden at small
 * sizes, one clock-in event however often the button is tapped, and the action each button sends
 * to MainActivity. Each test places a widget through the shadow AppWidgetManager and reads its
 * views back after a save or a click.
 */
package com.DORLARO.hourledger

import android.appwidget.AppWidgetManager
import android.os.Bundle
import android.view.View
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.DayOfWeek
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class WeekWidgetTest {

    private val manager = AppWidgetManager.getInstance(app)
    private val widgets = shadowOf(manager)
    /**
     * with(MONDAY) gives the Monday of the current Monday-to-Sunday week; when today is Sunday it
     * goes back six days.
     */
    private val monday = LocalDate.now().with(DayOfWeek.MONDAY)

    private fun day(h: Double, p: Double) = JSONObject().put("h", h).put("p", p)

    @Test
    fun showsTheWeekOfTheSnapshot() {
        val id = widgets.createWidget(WeekWidget::class.java, R.layout.widget_week)
        // With no snapshot saved yet, the widget shows a prompt.
        assertEquals("Open app", widgets.getViewFor(id).text(R.id.w_hours))
        assertEquals("to start", widgets.getViewFor(id).text(R.id.w_pay))

        // The Sunday before this Monday belongs to last week.
        val days = JSONObject().put(monday.toString(), day(7.5, 150.0)).put(monday.plusDays(6).toString(), day(1.25, 1000.0))
            .put(monday.minusDays(1).toString(), day(9.0, 90.0))
        WeekWidget.save(app, JSONObject().put("rate", 20).put("days", days).toString())
        // Monday's 7.5 plus Sunday's 1.25 gives 8.75 hours, shown as 8h 45m; pay is 150 + 1000.
        // The 9 hours on last week's Sunday are left out.
        assertEquals("8h 45m", widgets.getViewFor(id).text(R.id.w_hours))
        assertEquals("CA$1,150.00", widgets.getViewFor(id).text(R.id.w_pay))

        WeekWidget.save(app, JSONObject().put("showPay", false).put("days", days).toString())
        // With showPay false the pay line becomes the count of days worked this week: Monday and
        // Sunday.
        assertEquals("2 days worked", widgets.getViewFor(id).text(R.id.w_pay))
    }

    @Test
    fun resizeAppliesTheSizeThresholds() {
        WeekWidget.save(app, "{}")
        val id = widgets.createWidget(WeekWidget::class.java, R.layout.widget_week)
        assertEquals(View.VISIBLE, widgets.getViewFor(id).findViewById<View>(R.id.w_bars).visibility)
        assertEquals(View.VISIBLE, widgets.getViewFor(id).findViewById<View>(R.id.w_clock).visibility)

        // At 210 by 90 the bars and buttons are hidden while the clock button stays.
        manager.updateAppWidgetOptions(id, Bundle().apply {
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 210)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 90)
        })
        idle()
        val view = widgets.getViewFor(id)
        assertEquals(View.GONE, view.findViewById<View>(R.id.w_bars).visibility)
        assertEquals(View.GONE, view.findViewById<View>(R.id.w_btns).visibility)
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.w_clock).visibility)
    }

    @Test
    fun clockInButtonAddsOneInEvent() {
        WeekWidget.save(app, "{}")
        val id = widgets.createWidget(WeekWidget::class.java, R.layout.widget_week)
        val button = widgets.getViewFor(id).findViewById<View>(R.id.w_clock)
        // Both clicks use the same view, fetched before the first click, yet only one in event may
        // be queued.
        button.performClick(); idle()
        button.performClick(); idle()

        val view = widgets.getViewFor(id)
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.w_timer).visibility)
        assertEquals(View.GONE, view.findViewById<View>(R.id.w_clock).visibility)
        assertEquals("Clock out", view.text(R.id.w_log))
        assertEquals(1, JSONArray(ClockEvents.take(app)).length())
    }

    @Test
    fun buttonsOpenTheAppWithTheirAction() {
        WeekWidget.save(app, "{}")
        val id = widgets.createWidget(WeekWidget::class.java, R.layout.widget_week)
        // Clicks a view and returns the action carried by the MainActivity intent it started.
        fun tap(viewId: Int): String? {
            widgets.getViewFor(id).findViewById<View>(viewId).performClick(); idle()
            val started = shadowOf(app).nextStartedActivity
            assertEquals(MainActivity::class.java.name, started.component!!.className)
            return started.getStringExtra(WeekWidget.EXTRA_ACTION)
        }
        assertEquals(WeekWidget.ACTION_LOG, tap(R.id.w_log))
        // The widget's background opens the app with no action.
        assertNull(tap(R.id.w_root))
        WeekWidget.save(app, JSONObject().put("clock", JSONObject().put("at", System.currentTimeMillis())).toString())
        // While clocked in, the log button carries clock-out instead.
        assertEquals(WeekWidget.ACTION_CLOCK_OUT, tap(R.id.w_log))
    }
}
