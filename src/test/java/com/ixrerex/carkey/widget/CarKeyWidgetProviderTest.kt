/*
 * Checks both widget providers. Each must show its own button text and, on click, start its own
 * entry activity through a PendingIntent that uses the list index as its request code.
 */
package com.ixrerex.carkey.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.widget.TextView
import com.ixrerex.carkey.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CarKeyWidgetProviderTest {
    @Test
    fun eachProviderShowsItsLayoutAndOpensItsOwnEntry() {
        val app = RuntimeEnvironment.getApplication()
        // Views are rebuilt on each update, so the view read below is the one the provider
        // produced.
        val widgets = shadowOf(AppWidgetManager.getInstance(app)).apply { setAlwaysRecreateViewsDuringUpdate(true) }
        listOf(
            Triple(LockWidgetProvider::class.java, "上锁", "LockEntry"),
            Triple(UnlockWidgetProvider::class.java, "解锁", "UnlockEntry"),
        ).forEachIndexed { requestCode, (provider, text, entry) ->
            val button = widgets.getViewFor(widgets.createWidget(provider, R.layout.widget_lock))
                .findViewById<TextView>(R.id.widget_button)
            assertEquals(text, button.text)
            button.performClick()
            // The click's intent is read back from the activities the application started.
            val started = shadowOf(app).nextStartedActivity
            assertEquals("com.ixrerex.carkey.widget.$entry", started.component!!.className)
            // FLAG_NO_CREATE returns null unless a matching PendingIntent exists. A non-null
            // result shows the provider registered this intent under request code 0 for lock and 1
            // for unlock.
            assertNotNull(PendingIntent.getActivity(app, requestCode, Intent(started),
                PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE))
        }
    }
}
