/*
 * Checks the on-shift notification that follows each WeekWidget.save. A snapshot with a clock
 * start posts an ongoing notice with a Clock out action and schedules a tick alarm. A snapshot
 * without one clears both, and a denied grant posts nothing. The grant is given before each test.
 */
package com.DORLARO.hourledger

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ClockNoticeTest {

    private val notices = shadowOf(app.getSystemService(NotificationManager::class.java))
    private val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))

    @Before
    fun allow() = shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

    /**
     * Saves a snapshot, merged into extra, whose clock started minutesAgo minutes before now.
     */
    private fun clockedIn(minutesAgo: Long, extra: JSONObject = JSONObject()) = WeekWidget.save(app,
        extra.put("clock", JSONObject().put("at", System.currentTimeMillis() - minutesAgo * 60_000)).toString())

    private fun text() = notices.allNotifications.single().extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    @Test
    fun onShiftNoticeFollowsTheClock() {
        clockedIn(90, JSONObject().put("rate", 20))
        val n = notices.allNotifications.single()
        assertEquals("On shift", n.extras.getString(Notification.EXTRA_TITLE))
        // 90 minutes at rate 20 is 1.5 × 20 = 30.00.
        assertTrue(text(), text().startsWith("\u2248 CA$30.00 earned so far"))
        assertTrue(n.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertEquals("Clock out", n.actions.single().title)

        WeekWidget.save(app, "{}")
        assertTrue(notices.allNotifications.isEmpty())
        assertTrue(alarms.scheduledAlarms.isEmpty())

        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        clockedIn(90)
        assertTrue(notices.allNotifications.isEmpty())
    }

    @Test
    fun noticeTextBranches() {
        clockedIn(90, JSONObject().put("rate", 20).put("shiftH", 1.5))
        // A usual shift of 1.5 hours is already reached after 90 minutes.
        assertTrue(text(), text().startsWith("Past your usual 1h 30m shift"))
        clockedIn(90, JSONObject().put("rate", 20).put("hidden", true))
        // 6h 30m is 8 hours minus the 90 minutes worked.
        assertTrue(text(), text().endsWith("6h 30m to your usual shift"))
        // An out-of-range usual shift counts as 8 hours.
        clockedIn(90, JSONObject().put("shiftH", 20))
        assertTrue(text(), text().endsWith("6h 30m to your usual shift"))
    }

    @Test
    fun tickSyncsTheNoticeAgain() {
        clockedIn(10)
        val tick = alarms.scheduledAlarms.single()
        // With the notice cancelled, firing the tick must repost it and leave exactly one alarm
        // scheduled.
        app.getSystemService(NotificationManager::class.java).cancelAll()
        alarms.fireAlarm(tick)
        idle()
        assertEquals("On shift", notices.allNotifications.single().extras.getString(Notification.EXTRA_TITLE))
        assertEquals(1, alarms.scheduledAlarms.size)
    }
}
