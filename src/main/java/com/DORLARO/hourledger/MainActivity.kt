/*
 * Keeps an hours-and-pay ledger as a JSON snapshot that WeekWidget stores, and offers a form to
 * edit it. Each action reads the snapshot through WeekWidget.summary, changes it and passes it to
 * save. save stores it, writes a copy through AutoBackup while the folder grant holds, and redraws
 * the screen. Clock events that the widget queues in ClockEvents are folded in by drain. drain
 * runs on start, on each new intent and, while the activity is resumed, whenever ClockEvents.onNew
 * fires. Widget buttons arrive as intents whose EXTRA_ACTION act dispatches, always after drain.
 */
package com.DORLARO.hourledger

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import org.json.JSONObject
import java.text.DateFormat
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.Date

// The app: the ledger is the snapshot that WeekWidget shows. Every change goes through save(),
// which stores it (the widgets and the on-shift notice follow) and backs it up.
class MainActivity : Activity() {

    /**
     * Internal rather than private because the tests type into these fields and read backupLine.
     */
    internal lateinit var date: EditText
    internal lateinit var hours: EditText
    internal lateinit var rate: EditText
    internal lateinit var backupLine: TextView
    private lateinit var status: TextView
    private lateinit var clock: Button
    private lateinit var backup: AutoBackup

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        backup = AutoBackup(this)
        val col = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(32, 32, 32, 32) }
        status = TextView(this).also(col::addView)
        // LocalDate.toString gives the ISO form yyyy-MM-dd, which log parses back.
        date = field(col, "Date (yyyy-MM-dd)", InputType.TYPE_CLASS_DATETIME).apply { setText(LocalDate.now().toString()) }
        hours = field(col, "Hours", InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL)
        button(col, "Log") { log() }
        rate = field(col, "Pay per hour", InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL)
        // optString gives an empty string when no rate is stored, so the field then starts blank;
        // a stored 20 shows as "20".
        rate.setText(snapshot().optString("rate"))
        button(col, "Set rate") { setRate() }
        // The stored state picks the branch, not the button's label.
        clock = button(col, "Clock in") { if (ClockEvents.isClockedIn(this, snapshot())) clockOut() else clockIn() }
        backupLine = TextView(this).also(col::addView)
        button(col, "Choose backup folder") { startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), PICK_FOLDER) }
        button(col, "Turn off auto-backup") { backup.clearFolder(); render() }
        setContentView(ScrollView(this).apply { addView(col) })
        // drain runs before act so that a widget action sees the events the widget queued just
        // before it.
        drain()
        // Only a fresh start acts and asks: a recreated activity must not replay the action.
        if (savedInstanceState == null) {
            // Only on Android 13 and later, where posting notifications needs a runtime grant.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
            ) requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), ASK_NOTIFY)
            act(intent)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Makes later reads of intent return the newest one rather than the launch intent.
        setIntent(intent)
        drain()
        act(intent)
    }

    override fun onResume() {
        super.onResume()
        // The widget may add events from a broadcast while the app is shown.
        ClockEvents.onNew = { runOnUiThread { drain() } }
    }

    override fun onPause() {
        // Clearing the callback means a paused activity is never called from a broadcast.
        ClockEvents.onNew = null
        super.onPause()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // A fresh grant lets a running shift's notice show now.
        ClockNotice.sync(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val uri = data?.data
        // A cancelled picker or a result for another request changes nothing.
        if (requestCode != PICK_FOLDER || resultCode != RESULT_OK || uri == null) return
        try { backup.setFolder(uri) } catch (e: Exception) { toast("Couldn't use that folder: ${e.message}") }
        // Runs even when setFolder threw, so the backup line shows whatever state AutoBackup was
        // left in.
        render()
    }

    private fun act(i: Intent) {
        when (i.getStringExtra(WeekWidget.EXTRA_ACTION)) {
            // A missing or unknown action does nothing.
            WeekWidget.ACTION_LOG -> hours.requestFocus()
            WeekWidget.ACTION_CLOCK_IN -> clockIn()
            WeekWidget.ACTION_CLOCK_OUT -> clockOut()
        }
    }

    /**
     * With nothing stored yet, the app starts from an empty ledger.
     */
    private fun snapshot(): JSONObject = WeekWidget.summary(this) ?: JSONObject()

    // Folds the widget's clock events in as ClockEvents reads them, then saves. One lock spans the
    // read and the take, so no event added in between is lost.
    private fun drain() {
        val s = snapshot()
        // clockedInSince reads the snapshot's clock together with the queued events, and take then
        // empties the queue.
        val since = synchronized(ClockEvents) { ClockEvents.clockedInSince(this, s).also { ClockEvents.take(this) } }
        if (since == null) s.remove("clock") else s.put("clock", JSONObject().put("at", since))
        // drain always saves, even with no events, so every start rewrites the snapshot and the
        // backup.
        save(s)
    }

    private fun log() {
        val h = hours.text.toString().trim().toDoubleOrNull()?.takeIf { it.isFinite() }
        // Re-printing the parsed date gives the ISO key used in "days"; text such as "2024-2-1"
        // fails to parse and becomes null.
        val day = try { LocalDate.parse(date.text.toString().trim()).toString() } catch (e: Exception) { null }
        if (h == null || day == null) return toast("Enter the date (yyyy-MM-dd) and the hours worked")
        val s = snapshot()
        addHours(s, day, h)
        save(s)
        // The hours field is cleared only after a successful save; the date is kept for further
        // entries.
        hours.text.clear()
    }

    private fun setRate() {
        val r = rate.text.toString().trim().toDoubleOrNull()?.takeIf { it.isFinite() }
            ?: return toast("Enter the pay per hour")
        save(snapshot().put("rate", r))
    }

    private fun clockIn() {
        val s = snapshot()
        // If already clocked in, the original start time is kept.
        if (ClockEvents.isClockedIn(this, s)) return
        save(s.put("clock", JSONObject().put("at", System.currentTimeMillis())))
    }

    // The shift's hours go to the day it started on.
    private fun clockOut() {
        val s = snapshot()
        val at = ClockEvents.clockedInSince(this, s) ?: return
        // The local date of the start in the device's zone: a shift from 23:00 Monday to 01:00
        // Tuesday puts all 2 hours on Monday.
        val day = Instant.ofEpochMilli(at).atZone(ZoneId.systemDefault()).toLocalDate().toString()
        // 3_600_000 ms make an hour, so 90 minutes (5_400_000 ms) gives 1.5. A clock set back
        // before the start gives 0 rather than negative hours.
        addHours(s, day, (System.currentTimeMillis() - at).coerceAtLeast(0) / 3_600_000.0)
        s.remove("clock")
        save(s)
    }

    // Pay is hours times the rate in force when they are logged.
    private fun addHours(s: JSONObject, day: String, h: Double) {
        val days = s.optJSONObject("days") ?: JSONObject().also { s.put("days", it) }
        val d = days.optJSONObject(day) ?: JSONObject().also { days.put(day, it) }
        // Example: at rate 20, a day with h 7.5 and p 150 that gets 2 more hours becomes h 9.5 and
        // p 190. A later rate change never recomputes p, and with no rate the pay added is 0.
        d.put("h", d.optDouble("h", 0.0) + h).put("p", d.optDouble("p", 0.0) + h * s.optDouble("rate", 0.0))
    }

    // The one save path. A backup failure is shown; the ledger stays saved.
    private fun save(s: JSONObject) {
        // Serialised once, so the widget and the backup get the same text.
        val json = s.toString()
        WeekWidget.save(this, json)
        if (backup.hasAccess()) {
            try { backup.write(json) } catch (e: Exception) { toast("Auto-backup failed: ${e.message}") }
        }
        render(s)
    }

    // Save passes the snapshot it just stored, so it isn't read back.
    private fun render(s: JSONObject = snapshot()) {
        // Asks ClockEvents rather than reading the "clock" key directly.
        val since = ClockEvents.clockedInSince(this, s)
        status.text = if (since == null) "Clocked out"
            else "Clocked in since " + DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(since))
        clock.text = if (since == null) "Clock in" else "Clock out"
        // Three states: no folder chosen, a folder with a live grant, and a folder whose grant was
        // lost.
        backupLine.text = when {
            backup.getFolderUri() == null -> "Auto-backup is off"
            backup.hasAccess() -> "Auto-backup to " + backup.folderName()
            else -> "Auto-backup folder access is gone: choose the folder again"
        }
    }

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_LONG).show()

    /**
     * Each view is appended to col as it is made, so the order of calls in onCreate is the
     * on-screen order.
     */
    private fun field(col: LinearLayout, hint: String, type: Int) =
        EditText(this).apply { this.hint = hint; inputType = type; col.addView(this) }

    private fun button(col: LinearLayout, text: String, onClick: () -> Unit) =
        Button(this).apply { this.text = text; setOnClickListener { onClick() }; col.addView(this) }

    companion object {
        private const val PICK_FOLDER = 1
        private const val ASK_NOTIFY = 2
    }
}
