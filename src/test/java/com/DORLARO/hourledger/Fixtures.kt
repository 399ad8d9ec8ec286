/*
 * Holds helpers shared by the Robolectric tests: the application, the stored snapshot, running
 * pending main-looper work, and clicking a button by its label.
 */
package com.DORLARO.hourledger

import android.app.Activity
import android.app.Application
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

val app: Application get() = RuntimeEnvironment.getApplication()

/**
 * The !! fails the test when no snapshot has been saved yet.
 */
fun snapshot(): JSONObject = WeekWidget.summary(app)!!

fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

// Clicks the activity's button with this label.
fun Activity.press(label: String) {
    val found = ArrayList<View>()
    window.decorView.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT)
    // The first matching Button is clicked, and idle then runs work posted by the click so its
    // effects can be asserted.
    found.first { it is Button }.performClick()
    idle()
}
