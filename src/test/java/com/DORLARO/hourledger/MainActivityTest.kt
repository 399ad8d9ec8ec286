/*
 * Drives MainActivity through its widget-action intents and its buttons, and checks the stored
 * snapshot after each step. The tests cover folding queued clock events in, on start and while
 * shown, logging hours at the set rate, and keeping a running shift on clock-in then logging it on
 * clock-out. onNew is cleared after each test because ClockEvents holds it statically.
 */
package com.DORLARO.hourledger

import android.Manifest
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.Intent
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @After
    fun stopListening() { ClockEvents.onNew = null }

    /**
     * A null action still puts the extra, so act finds no action and does nothing.
     */
    private fun open(action: String? = null) =
        Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java).putExtra(WeekWidget.EXTRA_ACTION, action))

    @Test
    fun startFoldsTheClockEventsIn() {
        val at = System.currentTimeMillis() - 60_000
        // Queued before the activity exists, so only drain in onCreate can fold it in.
        ClockEvents.add(app, "in", "widget", at)
        open().setup()
        assertEquals(at, snapshot().getJSONObject("clock").getLong("at"))
        // "[]" shows that drain emptied the queue.
        assertEquals("[]", ClockEvents.take(app))

        // While the app is shown, a new event is folded in at once.
        ClockEvents.add(app, "cancel", "widget")
        // setup also resumed the activity, so onNew is set; the add posts a drain that idle runs.
        idle()
        assertFalse(snapshot().has("clock"))
    }

    @Test
    fun logAddsHoursAndPayAtTheRate() {
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        // A placed widget, used to check that a save reaches it.
        val id = widgets.createWidget(WeekWidget::class.java, R.layout.widget_week)
        val a = open(WeekWidget.ACTION_LOG).setup().get()
        assertTrue(a.hours.hasFocus())
        val today = LocalDate.now().toString()
        a.rate.setText("20")
        a.press("Set rate")
        a.date.setText(today)
        a.hours.setText("7.5")
        a.press("Log")
        val day = snapshot().getJSONObject("days").getJSONObject(today)
        assertEquals(7.5, day.getDouble("h"), 1e-9)
        // 7.5 hours × rate 20 = 150.
        assertEquals(150.0, day.getDouble("p"), 1e-9)
        assertEquals("7h 30m", widgets.getViewFor(id).text(R.id.w_hours))

        val before = snapshot().toString()
        // Empty hours must leave the snapshot untouched and show the prompt toast.
        a.hours.setText("")
        a.press("Log")
        assertEquals(before, snapshot().toString())
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Enter"))
    }

    @Test
    fun clockInKeepsTheShiftAndClockOutLogsIt() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val at = System.currentTimeMillis() - 2 * 3_600_000
        WeekWidget.save(app, JSONObject().put("rate", 10).put("clock", JSONObject().put("at", at)).toString())
        val started = open(WeekWidget.ACTION_CLOCK_IN).setup()
        // A clock-in while already clocked in keeps the stored start.
        assertEquals(at, snapshot().getJSONObject("clock").getLong("at"))
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.size)

        // Delivered through onNewIntent, which drains and then clocks out.
        started.newIntent(Intent(app, MainActivity::class.java).putExtra(WeekWidget.EXTRA_ACTION, WeekWidget.ACTION_CLOCK_OUT))
        val day = Instant.ofEpochMilli(at).atZone(ZoneId.systemDefault()).toLocalDate().toString()
        val logged = snapshot().getJSONObject("days").getJSONObject(day)
        // About 2 hours and 2 × 10 = 20 in pay; the tolerances allow for the time that passes
        // during the test.
        assertEquals(2.0, logged.getDouble("h"), 0.01)
        assertEquals(20.0, logged.getDouble("p"), 0.1)
        assertFalse(snapshot().has("clock"))
        assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
    }
}
