package com.ixrerex.carkey.stubs

import android.app.Activity
import android.app.Application
import android.appwidget.AppWidgetManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import com.ixrerex.carkey.MainActivity
import com.ixrerex.carkey.R
import com.ixrerex.carkey.ble.AndroidBleManager
import com.ixrerex.carkey.widget.LockWidgetProvider
import com.ixrerex.carkey.widget.UnlockWidgetProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor

/**
 * Stand-in for the phone around the app, on Robolectric (Android's host here). It starts a fresh
 * install as the launcher does (Bluetooth on, the nearby-devices permission not yet granted, the
 * FakeCarKey in range and not paired, a launcher that can pin widgets), runs the actions given in
 * -Dactions, separated by ';', and after each one prints what a person would see and saves the screen
 * as target/phone/NN.png. The tests drive the app through it too. Left out of the normal test run:
 *   mvn -B test -Dtest=Phone -Dactions="tap 连接设备; allow; tap Focus-Key-Secure; tap 返回; tap 解锁"
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp-xhdpi")
class Phone {
    val app: Application get() = RuntimeEnvironment.getApplication()
    lateinit var key: FakeCarKey
    private var controller: ActivityController<MainActivity>? = null
    private val activity: MainActivity get() = controller!!.get()
    private val launcher get() = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity::class.java)
    /** The system prompt that the app opened and that is not answered yet. */
    private var prompt: Intent? = null
    private val widgets get() = shadowOf(AppWidgetManager.getInstance(app))
    private val knownWidgets = mutableSetOf<Int>()
    /** What the phone saw after the last action: system screens, prompts, pinned widgets. */
    val events = mutableListOf<String>()
    private var reported = 0

    fun start(key: FakeCarKey = FakeCarKey(app)) {
        // A new process. Robolectric keeps process-wide objects from the last test: the view model factory
        // holds its application, and Compose's UI dispatcher may still wait for a frame dropped with it.
        fun field(owner: Class<*>, name: String) = owner.getDeclaredField(name).apply { isAccessible = true }
        field(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance").set(null, null)
        val ui = AndroidUiDispatcher.Main[ContinuationInterceptor]
        field(AndroidUiDispatcher::class.java, "scheduledFrameDispatch").set(ui, false)
        (field(AndroidUiDispatcher::class.java, "toRunOnFrame").get(ui) as MutableList<*>).clear()
        // Frames only as time passes: a running spinner would otherwise move the clock on by itself.
        ShadowChoreographer.setPaused(true)
        this.key = key
        shadowOf(key.adapter).setEnabled(true)
        key.install()
        widgets.setRequestPinAppWidgetSupported(true)
        launch(launcher)
        settle()
    }

    /** Runs the actions, separated by ';'. */
    fun run(actions: String) = steps(actions).forEach(::act)

    private fun steps(actions: String) = actions.split(';').map { it.trim() }.filter { it.isNotEmpty() }

    fun act(action: String) {
        events.clear()
        val word = action.substringBefore(' ')
        val rest = action.substringAfter(' ', "")
        when (word) {
            "tap" -> tap(rest)
            "allow", "deny" -> answer(word == "allow")
            "bluetooth" -> key.setBluetoothOn(rest == "on")
            "unpair" -> key.setBond(BluetoothDevice.BOND_NONE)
            "revoke" -> shadowOf(app).denyPermissions(*AndroidBleManager.REQUIRED_PERMISSIONS)
            "wait" -> idle(Duration.ofMillis((rest.toDouble() * 1000).toLong()))
            "back" -> back()
            "leave" -> controller!!.pause().stop()
            "return" -> controller!!.restart().resume()
            "restart" -> { close(); launch(launcher) }
            "widget" -> tapWidget(rest == "unlock")
            else -> throw IllegalArgumentException("unknown action: $action")
        }
        settle()
    }

    /**
     * The screen's texts top to bottom, then those of an open dialog; a button shows as [label], with
     * " (disabled)" when it is.
     */
    fun screen(): List<String> = roots().reversed().flatMap(::nodes).flatMap { node ->
        val texts = labels(node)
        if (SemanticsActions.OnClick !in node.config) texts
        else listOf("[${texts.joinToString(" ")}]" + if (SemanticsProperties.Disabled in node.config) " (disabled)" else "")
    }

    /** Fails unless the screen shows all these texts. */
    fun sees(vararg texts: String) {
        val screen = screen()
        if (!screen.containsAll(texts.toList())) throw AssertionError("expected ${texts.toList()} on $screen")
    }

    private fun labels(node: SemanticsNode) =
        (node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text })

    /** The open dialogs, topmost first, then the activity's window. */
    private fun roots(): List<View> =
        ShadowDialog.getShownDialogs().filter { it.isShowing }.reversed().map { it.window!!.decorView } +
            listOfNotNull(controller?.get()?.window?.decorView)

    private fun nodes(root: View): List<SemanticsNode> {
        fun composeViews(view: View): List<ViewRootForTest> = when (view) {
            is ViewRootForTest -> listOf(view)
            is ViewGroup -> (0 until view.childCount).flatMap { composeViews(view.getChildAt(it)) }
            else -> emptyList()
        }
        fun walk(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::walk)
        return composeViews(root).flatMap { walk(it.semanticsOwner.rootSemanticsNode) }
            .sortedWith(compareBy({ it.positionInWindow.y }, { it.positionInWindow.x }))
    }

    private fun tap(label: String) {
        val node = roots().flatMap(::nodes).firstOrNull { SemanticsActions.OnClick in it.config && label in labels(it) }
            ?: throw AssertionError("nothing to tap: $label, on ${screen()}")
        if (SemanticsProperties.Disabled !in node.config) node.config[SemanticsActions.OnClick].action!!.invoke()
    }

    /** Answers the open system prompt and returns its result to the app, as Android does. */
    private fun answer(allow: Boolean) {
        val prompt = prompt ?: throw AssertionError("no system prompt is open")
        this.prompt = null
        val result = Intent()
        if (prompt.action == REQUEST_PERMISSIONS) {
            val names = prompt.getStringArrayExtra("$EXTRA.REQUEST_PERMISSIONS_NAMES")!!
            if (allow) shadowOf(app).grantPermissions(*names)
            val granted = if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
            result.putExtra("$EXTRA.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("$EXTRA.REQUEST_PERMISSIONS_RESULTS", IntArray(names.size) { granted })
        } else if (allow) key.setBluetoothOn(true)
        shadowOf(activity).receiveResult(prompt, if (allow) Activity.RESULT_OK else Activity.RESULT_CANCELED, result)
        controller!!.resume()
    }

    private fun back() {
        activity.onBackPressedDispatcher.onBackPressed()
        if (activity.isFinishing) close()
    }

    private fun tapWidget(unlock: Boolean) {
        val id = if (unlock) widgets.createWidget(UnlockWidgetProvider::class.java, R.layout.widget_unlock)
        else widgets.createWidget(LockWidgetProvider::class.java, R.layout.widget_lock)
        knownWidgets += id
        widgets.getViewFor(id).findViewById<View>(R.id.widget_button).performClick()
        val intent = shadowOf(app).nextStartedActivity
        val running = controller ?: return launch(intent)
        val state = activity.lifecycle.currentState
        if (state.isAtLeast(Lifecycle.State.RESUMED)) running.pause()
        else if (!state.isAtLeast(Lifecycle.State.STARTED)) running.restart()
        running.newIntent(intent).resume()
    }

    private fun launch(intent: Intent) {
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    private fun close() {
        controller?.pause()?.stop()?.destroy()
        controller = null
    }

    private fun idle(duration: Duration) = shadowOf(Looper.getMainLooper()).idleFor(duration)

    /** Lets posted work and a few frames run, then notes what the system was asked to show. */
    private fun settle() {
        repeat(3) { idle(Duration.ofMillis(50)) }
        while (true) {
            val started = shadowOf(app).nextStartedActivity ?: break
            if (started.action == REQUEST_PERMISSIONS || started.action == BluetoothAdapter.ACTION_REQUEST_ENABLE) {
                prompt = started
                events += "system prompt: " + (started.getStringArrayExtra("$EXTRA.REQUEST_PERMISSIONS_NAMES")
                    ?.joinToString(prefix = "allow ", postfix = "?") ?: "turn on Bluetooth?")
                controller!!.pause()
            } else events += "system screen: ${started.action} ${started.dataString ?: ""}".trim()
        }
        for (provider in listOf(LockWidgetProvider::class.java, UnlockWidgetProvider::class.java)) {
            AppWidgetManager.getInstance(app).getAppWidgetIds(ComponentName(app, provider)).filter(knownWidgets::add)
                .forEach { events += "launcher asked to pin: ${provider.simpleName}" }
        }
        repeat(3) { idle(Duration.ofMillis(50)) }
    }

    private fun print(step: Int, action: String) {
        println("== $step. $action")
        screen().forEach { println("   $it") }
        events.forEach { println("   * $it") }
        key.received.drop(reported).forEach { println("   * car key received: $it") }
        reported = key.received.size
        val view = controller?.get()?.window?.decorView ?: return
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        roots().reversed().forEach { root ->
            canvas.save()
            canvas.translate((view.width - root.width) / 2f, (view.height - root.height) / 2f)
            root.draw(canvas)
            canvas.restore()
        }
        val out = File("target/phone/%02d.png".format(step)).apply { parentFile!!.mkdirs() }
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun session() {
        start()
        print(0, "open the app")
        steps(System.getProperty("actions", "")).forEachIndexed { index, action ->
            try {
                act(action)
            } catch (e: Throwable) {
                events += "${e.message}"
            }
            print(index + 1, action)
        }
    }
}

private const val REQUEST_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS"
private const val EXTRA = "android.content.pm.extra"
