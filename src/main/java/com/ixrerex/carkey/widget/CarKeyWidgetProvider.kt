/*
 * Builds home-screen widgets whose one button opens an activity chosen by the subclass's door
 * command. onUpdate picks the layout, builds one PendingIntent for that command, and attaches it
 * to each widget id it is given.
 */
package com.ixrerex.carkey.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import com.ixrerex.carkey.R
import com.ixrerex.carkey.ble.DoorCommand

abstract class CarKeyWidgetProvider : AppWidgetProvider() {
    protected abstract val command: DoorCommand

    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
        // Any command other than UNLOCK gets the lock layout.
        val layout = if (command == DoorCommand.UNLOCK) R.layout.widget_unlock else R.layout.widget_lock
        // The class name comes from WidgetEntry.component, and WidgetEntry.command maps it back,
        // so the two mappings must stay in step.
        val entry = Intent().setComponent(ComponentName(context, WidgetEntry.component(command))).addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        )
        // 每个命令使用独立的 requestCode。
        val pendingIntent = PendingIntent.getActivity(
            context,
            command.ordinal,
            entry,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // The same PendingIntent is shared by all ids; only the RemoteViews are rebuilt per
        // widget.
        ids.forEach { id ->
            val views = RemoteViews(context.packageName, layout)
            views.setOnClickPendingIntent(R.id.widget_button, pendingIntent)
            manager.updateAppWidget(id, views)
        }
    }
}
