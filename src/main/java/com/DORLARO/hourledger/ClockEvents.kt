package com.DORLARO.hourledger

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

// A cross-process intake for clock actions, plus the "are you clocked in?" test.
//
// Clock events are appended to small shared prefs; `take` drains them. `clockedInSince` combines
// the session object's clock-in with the events still in the log.
object ClockEvents {

    private const val PREFS = "hl_clock"
    private const val KEY = "events"

    // Invoked after every appended event, when set.
    @Volatile var onNew: (() -> Unit)? = null

    /**
     * Synchronized so that within this process an add and a take can't interleave their
     * read-modify-write and lose an event.
     */
    @Synchronized
    fun add(context: Context, type: String, src: String, at: Long = System.currentTimeMillis()) {
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A corrupt stored log is replaced by an empty one instead of throwing.
        val arr = try { JSONArray(p.getString(KEY, "[]")) } catch (e: Exception) { JSONArray() }
        arr.put(JSONObject().put("type", type).put("src", src).put("at", at))
        p.edit().putString(KEY, arr.toString()).apply()
        // The clock state just changed: refresh the widgets and the clocked-in notification so
        // every surface follows it.
        WeekWidget.refresh(context)
        ClockNotice.sync(context)
        onNew?.invoke()
    }

    @Synchronized
    fun take(context: Context): String {
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val s = p.getString(KEY, "[]") ?: "[]"
        // Read and remove happen under the same lock, so no event added in between is lost.
        p.edit().remove(KEY).apply()
        return s
    }

    // Is a clock-in running?
    fun isClockedIn(context: Context, summary: JSONObject?): Boolean =
        clockedInSince(context, summary) != null

    // The start of the running clock-in, or null when clocked out. Starts from the session's
    // `clock.at`; an `in` in the log sets the start only when none is known yet, and a `cancel`
    // clears it.
    fun clockedInSince(context: Context, summary: JSONObject?): Long? {
        val clock = summary?.optJSONObject("clock")
        // A missing or non-positive "at" means the session has no clock-in.
        val sessStart = clock?.optLong("at", 0L)?.takeIf { it > 0 }
        val arr = try {
            JSONArray(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, "[]"))
        } catch (e: Exception) { JSONArray() }
        var openIn: Long? = sessStart
        for (i in 0 until arr.length()) {
            val e = arr.optJSONObject(i) ?: continue
            when (e.optString("type")) {
                "in" -> if (openIn == null) openIn = e.optLong("at")
                "cancel" -> openIn = null
            }
        }
        return openIn
    }
}
