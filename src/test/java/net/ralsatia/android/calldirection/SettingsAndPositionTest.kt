/*
 * Robolectric tests of the settings screen and of the WindowPosition screen. openSettings clicks
 * the settings menu item, checks the started intent and builds the settings activity from it.
 * openCacheDialog clicks list row 1 and lays out the dialog's list so its rows exist. drag sends
 * down, move and up events through the decor view. positions reads WindowPosition's private
 * preferences, where the position and status-bar height are stored as strings. The tests check
 * that the stored position is reused when the screen reopens and by the call overlay, and that
 * dragging is clamped at both ends.
 */
package net.ralsatia.android.calldirection

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.SystemClock
import android.preference.ListPreference
import android.preference.PreferenceManager
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import net.ralsatia.android.calldirection.ui.SettingsActivityNoHeaders
import net.ralsatia.android.calldirection.ui.WindowPosition
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsAndPositionTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * WindowPosition's private preferences hold the position and the status-bar height as strings,
     * so the tests convert them with toInt and toString.
     */
    private val positions = app.getSharedPreferences(WindowPosition.PREFS_PRIVATE, Context.MODE_PRIVATE)

    private fun openSettings() = Robolectric.buildActivity(MainActivityOfApp::class.java).setup().get().let {
        shadowOf(it).clickMenuItem(R.id.action_settings_no_headers)
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(SettingsActivityNoHeaders::class.java.name, intent.component!!.className)
        Robolectric.buildActivity(SettingsActivityNoHeaders::class.java, intent).setup()
    }

    private fun openCacheDialog(settings: SettingsActivityNoHeaders): AlertDialog {
        // Position 1 opens the cache preference's dialog, which is then looked up by key
        // pref_cache_key.
        settings.listView.performItemClick(null, 1, 1)
        idleUntil { true }
        val dialog = (settings.findPreference("pref_cache_key") as ListPreference).dialog as AlertDialog
        // The list view has no child rows until it is measured and laid out; the 480 by 800 size
        // is only there to give it room.
        dialog.listView.measure(0, 0)
        dialog.listView.layout(0, 0, 480, 800)
        return dialog
    }

    private fun row(dialog: AlertDialog, i: Int): View = dialog.listView.getChildAt(i)

    @Test
    fun cacheChoiceIsStoredAndSummarised() {
        val controller = openSettings()
        val settings = controller.get()
        assertNotNull(settings.findViewById<View>(R.id.prefvbar))
        val dialog = openCacheDialog(settings)
        assertEquals(2, dialog.listView.childCount)
        // Row 1 is checked before any choice is made.
        assertTrue(row(dialog, 1).findViewById<RadioButton>(R.id.ckbox).isChecked)
        // Choosing row 0 closes the dialog, stores "0" and changes the summary to "Cache first".
        row(dialog, 0).performClick()
        assertFalse(dialog.isShowing)
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        assertEquals("0", prefs.getString("pref_cache_key", null))
        assertEquals("Cache first", settings.findPreference("pref_cache_key").summary)

        // Position 2 shows a toast and starts WindowPosition.
        settings.listView.performItemClick(null, 2, 2)
        assertEquals("Window position screen", ShadowToast.getTextOfLatestToast())
        assertEquals(WindowPosition::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        // The log line with the stored value is expected once the activity has been paused,
        // stopped and destroyed.
        controller.pause().stop().destroy()
        assertTrue(ShadowLog.getLogsForTag("CallDir.Utils").any { it.msg == "Shared Prefs pref_cache_key: 0" })
    }

    @Test
    fun storedValueOutsideTheEntriesChecksNoRow() {
        val settings = openSettings().get()
        // "7" matches no entry, so no row is checked.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_cache_key", "7").commit()
        val dialog = openCacheDialog(settings)
        assertFalse((0..1).any { row(dialog, it).findViewById<RadioButton>(R.id.ckbox).isChecked })
    }

    private fun openPosition() = Robolectric.buildActivity(WindowPosition::class.java).setup().get().also { idleUntil { true } }

    /** Drags the image by dy pixels and lets it go, or taps it when dy is 0; returns the image. */
    private fun drag(activity: WindowPosition, dy: Float): ImageView {
        val image = activity.findViewById<ImageView>(R.id.dragndrop_img)
        // Events use window coordinates at the image's centre, since they are dispatched to the
        // decor view.
        val at = IntArray(2).also { image.getLocationInWindow(it) }
        val x = at[0] + image.width / 2f
        val y = at[1] + image.height / 2f
        val t = SystemClock.uptimeMillis()
        // Every event shares downTime t; the filter drops MOVE when dy is 0, so down then up at
        // the same point is a tap.
        for ((action, dyNow) in listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to dy, MotionEvent.ACTION_UP to dy)
                .filter { dy != 0f || it.first != MotionEvent.ACTION_MOVE }) {
            activity.window.decorView.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y + dyNow, 0))
        }
        return image
    }

    private fun topMargin(image: View) = (image.layoutParams as LinearLayout.LayoutParams).topMargin

    private fun screenTop(view: View) = IntArray(2).also { view.getLocationOnScreen(it) }[1]

    @Test
    fun dragStoresThePositionThatTheScreenAndTheOverlayReuse() {
        val activity = openPosition()
        val image = drag(activity, 150f)
        val layoutTop = screenTop(activity.findViewById(R.id.vg))
        val statusBar = Rect().also { image.getWindowVisibleDisplayFrame(it) }.top
        val stored = positions.getString(WindowPosition.KEY_POSITION, "NA")!!.toInt()
        // The stored position is the image's top margin plus the layout's screen top; for example,
        // a margin of 175 with the layout at 25 stores 200.
        assertEquals(topMargin(image) + layoutTop, stored)
        assertEquals(statusBar.toString(), positions.getString(WindowPosition.KEY_STATUS_BAR_HEIGHT, "NA"))
        // The image was dragged 150 pixels down, so the stored position is at least 150.
        assertTrue(stored >= 150)

        val reopened = openPosition()
        // On reopening, the margin is rebuilt from the stored value: stored minus the layout's
        // top.
        assertEquals(stored - layoutTop, topMargin(reopened.findViewById(R.id.dragndrop_img)))
        // A tap without a move must keep the stored position unchanged.
        drag(reopened, 0f)
        assertEquals(stored.toString(), positions.getString(WindowPosition.KEY_POSITION, "NA"))

        forgetCalls()
        app.sendBroadcast(Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "601234567"))
        idleUntil { GlobalState.visible }
        // The overlay's window y is the stored position minus the status bar; for example, 200
        // with a 25-pixel status bar gives y 175.
        assertEquals(stored - statusBar, (GlobalState.emptyView.layoutParams as android.view.WindowManager.LayoutParams).y)
        forgetCalls()

        // Menu.FIRST resets the position to the status-bar height; the first activity's image then
        // gets the margin statusBar minus layoutTop.
        shadowOf(activity).clickMenuItem(android.view.Menu.FIRST)
        assertEquals(statusBar.toString(), positions.getString(WindowPosition.KEY_POSITION, "NA"))
        assertEquals(statusBar - layoutTop, topMargin(image))
    }

    @Test
    fun dragStopsAtTheScreensBottomAndTheStatusBarsTop() {
        val activity = openPosition()
        // A very large drag is clamped at the bottom; for example, a screen of 800 with an image
        // of 100 and the layout at 50 gives a margin of 650.
        val image = drag(activity, 100000f)
        val screenHeight = activity.windowManager.defaultDisplay.height
        assertEquals(screenHeight - image.height - screenTop(activity.findViewById(R.id.vg)), topMargin(image))
        // Dragging far upward stops with the image's top at the screen's top, a margin of minus
        // the status-bar height.
        drag(activity, -100000f)
        val statusBar = Rect().also { image.getWindowVisibleDisplayFrame(it) }.top
        assertEquals(-statusBar, topMargin(image))
    }
}
