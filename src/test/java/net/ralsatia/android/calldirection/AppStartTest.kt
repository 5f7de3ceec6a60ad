/*
 * Starts the launcher activity under Robolectric and checks its starting state: which application
 * class is running, that the phone number input layout exists, that six views are visible and that
 * the pb_query progress bar is gone.
 */
package net.ralsatia.android.calldirection

import android.support.design.widget.TextInputLayout
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun launcherActivityComesUpWithItsViews() {
        val activity = Robolectric.buildActivity(MainActivityOfApp::class.java).setup().get()
        assertEquals(CallDirectionApplication::class.java, RuntimeEnvironment.getApplication().javaClass)
        assertNotNull(activity.findViewById<TextInputLayout>(R.id.input_layout_msisdn))
        for (id in intArrayOf(R.id.toolbar, R.id.input_msisdn, R.id.img_btn_contacts, R.id.btn_query, R.id.fab, R.id.fragment_container)) {
            assertEquals(View.VISIBLE, activity.findViewById<View>(id).visibility)
        }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.pb_query).visibility)
    }
}
