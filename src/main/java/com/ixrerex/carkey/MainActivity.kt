/*
 * Hosts the Compose car key screen and puts scan and reconnect behind checks for Bluetooth
 * hardware, permission and Bluetooth being on. A user action is stored in pendingAction,
 * requestAccess walks those checks in order, and each system prompt callback or onPostResume
 * retries it through runPendingAction. Widget launches arrive as intents whose component class
 * maps to a DoorCommand. That command waits in pendingWidget until the activity is resumed, and
 * onPause drops it. systemPromptOpen is shared by both prompt launchers, the auto-connect decision
 * in onResume and runPendingAction.
 */
package com.ixrerex.carkey

import android.appwidget.AppWidgetManager
import android.bluetooth.BluetoothAdapter
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.ixrerex.carkey.ble.AndroidBleManager
import com.ixrerex.carkey.ble.DoorCommand
import com.ixrerex.carkey.ui.CarKeyApp
import com.ixrerex.carkey.widget.LockWidgetProvider
import com.ixrerex.carkey.widget.UnlockWidgetProvider
import com.ixrerex.carkey.widget.WidgetEntry

class MainActivity : ComponentActivity() {
    private val viewModel: CarKeyViewModel by viewModels()
    /**
     * Action waiting on a permission or enable-Bluetooth prompt; it is cleared on denial or just
     * before it runs.
     */
    private var pendingAction: AccessAction? = null
    /**
     * Widget command delivered once, from onPostResume or from onNewIntent while resumed, and
     * never after a pause.
     */
    private var pendingWidget: DoorCommand? = null
    /**
     * Incremented whenever a widget intent yields a command and passed to CarKeyApp, e.g. 0
     * becomes 1 on the first widget launch.
     */
    private var homeRequest by mutableIntStateOf(0)
    /**
     * True while a system prompt is showing; it blocks runPendingAction and auto-connect on the
     * resume that follows the prompt.
     */
    private var systemPromptOpen = false
    private val permissions = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        systemPromptOpen = false
        viewModel.refresh()
        // A single missing or refused permission counts as denial.
        val denied = AndroidBleManager.REQUIRED_PERMISSIONS.any { result[it] != true }
        if (denied) {
            pendingAction = null
            viewModel.report("需要附近设备权限。若已拒绝多次，请点击“应用权限设置”手动允许。")
        } else runPendingAction()
    }
    private val enableBluetooth = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        systemPromptOpen = false
        viewModel.refresh()
        // The result code is ignored; the refreshed adapter state decides.
        if (!viewModel.state.value.bluetoothEnabled) {
            pendingAction = null
            viewModel.report("蓝牙未开启，请开启蓝牙后再连接。")
        } else runPendingAction()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated activity skips the launch intent so a widget command is not replayed.
        if (savedInstanceState == null) readWidgetIntent(intent)
        enableEdgeToEdge()
        setContent {
            val state by viewModel.state.collectAsStateWithLifecycle()
            CarKeyApp(state = state,
                onScan = { requestAccess(AccessAction.SCAN) },
                onStopScan = viewModel::stopScan,
                onReconnect = { requestAccess(AccessAction.RECONNECT) },
                onSelect = viewModel::connect,
                onDisconnect = viewModel::disconnect,
                onForget = viewModel::forget,
                onCommand = viewModel::send,
                onAppSettings = {
                    startActivity(
                        Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:$packageName")
                        )
                    )
                },
                onBluetoothSettings = {
                    startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS))
                },
                onAddWidget = ::addWidget,
                homeRequest = homeRequest,
            )
        }
    }

    override fun onResume() {
        super.onResume()
        viewModel.foreground(
            value = true,
            autoConnect = pendingAction == null && pendingWidget == null && !systemPromptOpen,
        )
    }

    override fun onPostResume() {
        super.onPostResume()
        // Runs after onResume has set foreground, so the foreground check in runPendingAction can
        // pass here.
        runPendingAction()
        pendingWidget?.let {
            pendingWidget = null
            viewModel.widgetCommand(it)
        }
    }

    override fun onPause() {
        // An undelivered widget command is discarded on leaving the screen.
        pendingWidget = null
        viewModel.foreground(false)
        super.onPause()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        readWidgetIntent(intent)
        // When not yet resumed, the command stays pending for onPostResume.
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            pendingWidget?.let {
                pendingWidget = null
                viewModel.widgetCommand(it)
            }
        }
    }

    private fun readWidgetIntent(incoming: Intent) {
        // Reopening from recents carries the old widget intent, and acting on it would repeat a
        // lock or unlock.
        if (incoming.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY != 0) return
        pendingWidget = WidgetEntry.command(incoming.component?.className)
        if (pendingWidget != null) homeRequest++
        // Replace the launch intent so the same widget request is not handled again.
        setIntent(Intent(this, MainActivity::class.java))
    }

    fun addWidget(command: DoorCommand) {
        val manager = getSystemService(AppWidgetManager::class.java)
        if (!manager.isRequestPinAppWidgetSupported) {
            viewModel.report("长按桌面，在小组件中添加 Carkey。")
            return
        }
        val provider = if (command == DoorCommand.UNLOCK) {
            UnlockWidgetProvider::class.java
        } else {
            LockWidgetProvider::class.java
        }
        // No configuration extras and no success callback are passed, so nothing follows a pinned
        // widget.
        manager.requestPinAppWidget(ComponentName(this, provider), null, null)
    }

    private fun requestAccess(action: AccessAction) {
        // Refresh first so the checks below read current adapter and permission state.
        viewModel.refresh()
        // Set before the checks so the prompt callbacks can resume it.
        pendingAction = action
        if (!viewModel.state.value.bluetoothAvailable) {
            pendingAction = null
            viewModel.report(getString(R.string.ble_unavailable))
        } else if (!viewModel.state.value.permissionsGranted) {
            systemPromptOpen = true
            permissions.launch(AndroidBleManager.REQUIRED_PERMISSIONS)
        } else if (!viewModel.state.value.bluetoothEnabled) {
            systemPromptOpen = true
            try {
                enableBluetooth.launch(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
            } catch (e: SecurityException) {
                // The Bluetooth permission may have been revoked after the check above.
                systemPromptOpen = false
                pendingAction = null
                viewModel.report("蓝牙权限已撤销，请重新授予附近设备权限。")
            }
        } else runPendingAction()
    }

    /**
     * Retries any pending action; it does nothing when there is none or when blocked as below.
     */
    private fun runPendingAction() {
        // While a prompt is open or the screen is not in the foreground (onResume marks it), the
        // action stays pending and is retried from the prompt callback or onPostResume, where the
        // lifecycle does not read RESUMED yet.
        if (systemPromptOpen || !viewModel.state.value.foreground) return
        val action = pendingAction ?: return
        pendingAction = null
        // If Bluetooth was switched off while the action waited but permissions hold, the action
        // goes back through requestAccess to show the enable prompt again.
        if (!viewModel.state.value.bluetoothEnabled && viewModel.state.value.permissionsGranted) {
            requestAccess(action)
            return
        }
        when (action) {
            AccessAction.SCAN -> viewModel.scan()
            AccessAction.RECONNECT -> viewModel.reconnect()
        }
    }

    /**
     * User actions that need the access checks before the view model runs them.
     */
    private enum class AccessAction { SCAN, RECONNECT }
}
