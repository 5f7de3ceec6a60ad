/*
 * Robolectric tests for the helper code: phone number normalising, dash grouping, colour alpha
 * changes, typed reads from shared preferences, the cache option arrays, the XML config loaders
 * and the fixed window log setup. Each test calls the helpers directly with the running
 * application, without starting an activity.
 */
package net.ralsatia.android.calldirection

import android.content.Context
import android.util.Xml
import java.io.File
import java.io.StringReader
import net.ralsatia.android.calldirection.logging.Logging
import net.ralsatia.android.calldirection.utils.Preferences
import net.ralsatia.android.calldirection.utils.StringUtils
import net.ralsatia.android.calldirection.utils.Utils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.slf4j.LoggerFactory

@RunWith(RobolectricTestRunner::class)
class HelpersTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun formatPhoneNumberKeepsPolishMobileFormsOnly() {
        // Separators and a leading #31# are dropped, and nine digits, 48 plus nine or 0048 plus
        // nine are kept. Five digits, ten digits, a 49 prefix, the empty string and null all give
        // null.
        assertEquals("601234567", StringUtils.formatPhoneNumber("601-234-567"))
        assertEquals("48601234567", StringUtils.formatPhoneNumber("+48 601 234 567"))
        assertEquals("0048601234567", StringUtils.formatPhoneNumber("0048601234567"))
        assertEquals("601234567", StringUtils.formatPhoneNumber("#31#601234567"))
        for (rejected in listOf("12345", "6012345678", "49601234567", "", null)) {
            assertNull(rejected, StringUtils.formatPhoneNumber(rejected))
        }
    }

    @Test
    fun formatDashesGroupsByThreeFromTheRightAtMostThreeTimes() {
        // A dash goes in every three digits counted from the right, at most three times. The
        // 13-digit input therefore keeps four digits in its first group, and a three-digit input
        // gets no dash.
        assertEquals("601-234-567", StringUtils.formatDashes("601234567"))
        assertEquals("48-601-234-567", StringUtils.formatDashes("48601234567"))
        assertEquals("1234-567-890-123", StringUtils.formatDashes("1234567890123"))
        assertEquals("123", StringUtils.formatDashes("123"))
    }

    @Test
    fun changeAlphaAndEnlightReplaceOnlyTheTopByte() {
        // Only the top byte changes: 0xFF112233 with 0x80 becomes 0x80112233, and enlight keeps
        // E20074 under a new top byte of 0x20.
        assertEquals(0x80112233.toInt(), Utils.changeAlpha(0xFF112233.toInt(), 0x80))
        assertEquals(0xFF00963C.toInt(), Utils.changeAlpha(0x4000963C, 0xFF))
        assertEquals(0x20E20074, Utils.enlight(0xFFE20074.toInt(), 0x20))
    }

    @Test
    fun getObjectFallsThroughTheStoredTypes() {
        val prefs = app.getSharedPreferences("helpers", Context.MODE_PRIVATE)
        prefs.edit().putString("s", "x").putBoolean("b", true).putInt("i", 5).putLong("l", 6L).putFloat("f", 1.5f).commit()
        // Each key comes back as the type it was stored with, and a missing key gives the empty
        // string.
        assertEquals(listOf("x", true, 5, 6L, 1.5f, ""), listOf("s", "b", "i", "l", "f", "missing").map { Preferences.getObject(prefs, it) })
    }

    @Test
    fun cacheOptionsPairTheThreeArraysByPosition() {
        // load must run first to fill the options from the app's resources. Index 1 lines up the
        // short label, the long label and the stored value "1" across the three arrays, while the
        // unknown value "9" gives index -1 and no option.
        Constants.CacheOptions.load(app)
        assertEquals("Cache first", Constants.CacheOptions.getOptionShort(0))
        assertEquals(app.resources.getStringArray(R.array.cache_options_long)[1], Constants.CacheOptions.getOptionLong(1))
        assertEquals("1", Constants.CacheOptions.getOptionShared(1))
        assertEquals("Cache when offline", Constants.CacheOptions.getOption("1").desc)
        assertEquals(Constants.CacheOptions.FROM_CACHE_WHEN_OFFLINE, Constants.CacheOptions.getIndex("1"))
        assertEquals(-1, Constants.CacheOptions.getIndex("9"))
        assertNull(Constants.CacheOptions.getOption("9"))
    }

    /**
     * Feeds an XML string to the platform pull parser that the Config loaders read from.
     */
    private fun parser(xml: String) = Xml.newPullParser().apply { setInput(StringReader(xml)) }

    @Test
    fun configLoadersSkipEntriesWithoutTheirAttributes() {
        // Entries missing code, name or color are skipped. Colour 0xFF0000 comes back as
        // 0x40FF0000, and loadErrorsMap adds to the map it is given without clearing it.
        Config.loadOperatorsMap(parser("<o><operator code='A' name='Alpha'/><operator code='B'/><operator name='C'/></o>"))
        assertEquals(mapOf("A" to "Alpha"), Config.operatorsMap)
        Config.loadOperatorColorsMap(parser("<o><operator code='A' color='0xFF0000'/><operator color='0x00FF00'/></o>"))
        assertEquals(mapOf("A" to 0x40FF0000), Config.operatorColors)
        val errors = hashMapOf("OLD" to "kept")
        Config.loadErrorsMap(parser("<e><error code='E1' message='One'/><error message='none'/></e>"), errors)
        assertEquals(mapOf("OLD" to "kept", "E1" to "One"), errors)
    }

    @Test
    fun fixedWindowLoggingWritesTheFileToo() {
        // After configuring, a logged line must also reach the file at Logging.logFilePath.
        Logging.configureLogbackFixedWindow()
        LoggerFactory.getLogger("HelpersTest").info("fixed window line")
        assertTrue(File(Logging.logFilePath).readText().contains("fixed window line"))
    }
}
