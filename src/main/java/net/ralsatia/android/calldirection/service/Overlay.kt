/*
 * Shows a small floating window over other apps and then restyles it for the operator of a phone
 * number. displayWindowInGray sizes the window from the display density and reads its vertical
 * offset from stored preferences. It creates the shared GlobalState.emptyView once, styles it gray
 * and adds it to the WindowManager, setting GlobalState.visible only if that succeeds.
 * trySetOperator then restyles the same view with the operator name, colors and icon from Config,
 * falling back to the default operator code. Because setOperator does nothing while visible is
 * false, the gray call has to come first.
 */
package net.ralsatia.android.calldirection.service

import android.content.Context
import android.graphics.PixelFormat
import android.os.Build
import android.util.DisplayMetrics
import android.util.Log
import android.view.Gravity
import android.view.WindowManager

import net.ralsatia.android.calldirection.CallDirectionApplication
import net.ralsatia.android.calldirection.Config
import net.ralsatia.android.calldirection.Constants
import net.ralsatia.android.calldirection.GlobalState
import net.ralsatia.android.calldirection.R
import net.ralsatia.android.calldirection.ui.EmptyViewGroup
import net.ralsatia.android.calldirection.utils.AppUtils
import net.ralsatia.android.calldirection.utils.Utils

import org.slf4j.LoggerFactory

class Overlay(var context: Context) {

    companion object {
        var TAG = "CallDir"
            private set
        /**
         * The logger is named after TAG, so Logcat and slf4j output share one tag.
         */
        internal val logger = LoggerFactory.getLogger(TAG)
        val BASE_URL = CallDirectionApplication.applicationContext().getString(R.string.base_url)
    }

    /**
     * Create and display empty overlay
     */
    internal fun displayWindowInGray(phoneNumber: String) {
        val threadMessage = "In Overlay.displayWindowInGray; thread is " + Thread.currentThread().id + ", " + Thread.currentThread().name
        Log.i(TAG, threadMessage)
        logger.info(threadMessage)

        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val height = wm.defaultDisplay.height
        val width = wm.defaultDisplay.width
        val packageName = context.packageName

        // getIdentifier returns 0 when no drawable has that name, and that 0 is passed to
        // setBgResource unchanged.
        val resId = context.resources.getIdentifier("call_direction_bw", "drawable", packageName)

        val dm = DisplayMetrics()
        wm.defaultDisplay.getMetrics(dm)
        // converts dp values to pixels using the display density
        class Metrics(metrics: DisplayMetrics?, context: Context) {
            private val capturedMetrics = metrics
            private val dm = DisplayMetrics()
            fun scale(x: Int): Int {
                return (x * capturedMetrics!!.density + 0.5f).toInt()
            }

            // init fills the same DisplayMetrics object that was passed in, which is dm, and logs
            // its fields, so scale reads these values.
            init {
                val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                wm.defaultDisplay.getMetrics(metrics)
                val metricsMessage = "Overlay.displayWindowInGray; metrics is " + metrics
                Log.d(TAG, metricsMessage)
                logger.debug(metricsMessage)
                Log.d(TAG, "Overlay.displayWindowInGray; metrics density " + metrics!!.density)
                Log.d(TAG, "Overlay.displayWindowInGray; metrics densityDpi " + metrics.densityDpi)
                Log.d(TAG, "Overlay.displayWindowInGray; metrics scaledDensity " + metrics.scaledDensity)
                Log.d(TAG, "Overlay.displayWindowInGray; metrics heightPixels " + metrics.heightPixels)
                Log.d(TAG, "Overlay.displayWindowInGray; metrics widthPixels " + metrics.widthPixels)
                Log.d(TAG, "Overlay.displayWindowInGray; metrics xdpi " + metrics.xdpi)
                Log.d(TAG, "Overlay.displayWindowInGray; metrics ydpi " + metrics.ydpi)
            }
        }
        val metrics = Metrics(dm, context)

        val layoutType: Int
        // From Android 8.0 (API 26), TYPE_APPLICATION_OVERLAY is the window type apps use to draw
        // over other apps; older versions use TYPE_PHONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            layoutType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        else
            layoutType = WindowManager.LayoutParams.TYPE_PHONE
        // The window is 180 by 90 dp. FLAG_NOT_TOUCH_MODAL passes touches outside its bounds to
        // the windows behind it, and TRANSLUCENT keeps a semitransparent background visible.
        val params = WindowManager.LayoutParams(
                metrics.scale(180),
                metrics.scale(90),
                layoutType,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT)

        // With TOP gravity, params.y is an offset downward from the top of the screen.
        params.gravity = Gravity.CENTER_HORIZONTAL or Gravity.TOP

        val sharedPref = context.getSharedPreferences(
                "PREFS_PRIVATE", Context.MODE_PRIVATE)
        // Values are stored as strings, and "NA" marks a key that was never written.
        val screenY = sharedPref.getString("WINDOW_POSITION", "NA")
        val statusBarHeight = sharedPref.getString("KEY_STATUS_BAR_HEIGHT", "NA")
        val screenYMessage = "Overlay.displayWindowInGray; read from shared window top " + screenY
        Log.d(TAG, screenYMessage)
        logger.debug(screenYMessage)
        val statusBarMessage = "Overlay.displayWindowInGray; read from shared status bar height " + statusBarHeight!!
        Log.d(TAG, statusBarMessage)
        logger.debug(statusBarMessage)

        // use the stored window position if both values are available
        if (screenY != "NA" && statusBarHeight != "NA") {
            // The stored window top minus the stored status bar height gives the offset used under
            // TOP gravity. For example, "400" and "60" give y = 340. Both strings must hold
            // integers, because Integer.parseInt throws NumberFormatException otherwise.
            params.y = Integer.parseInt(screenY!!) - Integer.parseInt(statusBarHeight)
        } else { // not ready, use default value
            // Without both stored values, the default position constant is converted from dp to
            // pixels.
            params.y = metrics.scale(Constants.DEFAULT_WINDOW_POSITION)
        }

        val windowTopMessage = "Overlay.displayWindowInGray; window top " + params.y
        Log.d(TAG, windowTopMessage)
        logger.debug(windowTopMessage)

        Log.d(TAG, "Overlay.displayWindowInGray; is window null?")
        logger.debug("Overlay.displayWindowInGray; is window null?")
        // The view is created only once and kept in GlobalState, so later calls reuse and restyle
        // the same instance.
        if (GlobalState.emptyView == null) { // window not initialized yet
            Log.d(TAG, "Overlay.displayWindowInGray; window is null")
            logger.debug("Overlay.displayWindowInGray; window is null")
            // create window

            Log.d(TAG, "Overlay.displayWindowInGray; creating window")
            logger.debug("Overlay.displayWindowInGray; creating window")
            GlobalState.emptyView = EmptyViewGroup(context)
            Log.i(TAG, "Overlay.displayWindowInGray; window created")
            logger.info("Overlay.displayWindowInGray; window created")
        }

        // clear operator text
        GlobalState.emptyView.setText(null, Constants.lightGray)
        Log.d(TAG, "Overlay.displayWindowInGray; window text to null")
        logger.debug("Overlay.displayWindowInGray; window text to null")

        // set window background color
        Log.d(TAG, "Overlay.displayWindowInGray; setting window backgroud color to 0x700f0f0f")
        logger.debug("Overlay.displayWindowInGray; setting window backgroud color to 0x700f0f0f")
        GlobalState.emptyView.setBgColor(0x700f0f0f)
        Log.i(TAG, "Overlay.displayWindowInGray; window backgroud color set to 0x700f0f0f")
        logger.info("Overlay.displayWindowInGray; window backgroud color set to 0x700f0f0f")

        // set resID
        val resIdMessage = "Overlay.displayWindowInGray; setting window resource ID to " + Integer.toHexString(resId)
        Log.d(TAG, resIdMessage)
        logger.debug(resIdMessage)
        GlobalState.emptyView.setBgResource(resId)
        Log.i(TAG, "Overlay.displayWindowInGray; window resource ID set to " + Integer.toHexString(resId))
        Log.d(TAG, resIdMessage)
        logger.debug(resIdMessage)

        // ViewGroups skip onDraw by default; clearing this flag lets the view's onDraw run.
        GlobalState.emptyView.setWillNotDraw(false)

        Log.d(TAG, "Overlay.displayWindowInGray; trying to add window do WindowManager")
        logger.debug("Overlay.displayWindowInGray; trying to add window do WindowManager")
        // A failure here is only logged, so GlobalState.visible keeps its previous value.
        try {
            wm.addView(GlobalState.emptyView, params)
            Log.i(TAG, "Overlay.displayWindowInGray; window added do WindowManager")
            logger.info("Overlay.displayWindowInGray; window added do WindowManager")
            // visible becomes true only after addView succeeds, and setOperator checks this flag
            // before touching the view.
            GlobalState.visible = true
        } catch (e: Exception) {
            val errorMessage = "Overlay.displayWindowInGray; exception when adding window to WindowManager: " + e
            Log.e(TAG, errorMessage)
            logger.error(errorMessage)
        }
    }

    /**
     * Returns opCode without changing anything while the window is not visible. Returns opCode
     * after restyling when the code has an operator name, and null when it has none. Only the null
     * result makes trySetOperator fall back.
     */
    private fun setOperator(opCode: String): String? {
        val threadMessage = "In Overlay.setOperator; thread is " + Thread.currentThread().id + ", " + Thread.currentThread().name
        Log.i(TAG, threadMessage)
        logger.info(threadMessage)

        // Because this early return yields opCode rather than null, trySetOperator attempts no
        // fallback while the window is hidden.
        if (!GlobalState.visible) {
            Log.d(TAG, "Overlay.setOperator; not visible, returning")
            logger.debug("Overlay.setOperator; not visible, returning")
            return opCode
        }

        // initialize operatorsMap in case it's null
        AppUtils.loadOperatorsMap()
        // set operator code
        val operator = Config.operatorsMap!!.get(opCode)
        // sometimes operator name is not found
        if (operator != null) {
            val operatorMessage = "Overlay.setOperator; operator is " + operator
            Log.d(TAG, operatorMessage)
            logger.debug(operatorMessage)
            // color
            var bgColor: Int
            var fgColor: Int
            var operatorColor: Int? = Config.operatorColors.get(opCode)
            // Without a configured color, the background and text use the default color resources.
            // With one, the background gets the configured color and the text gets the result of
            // Utils.changeAlpha with 255.
            if (operatorColor == null) {
                operatorColor = CallDirectionApplication.applicationContext().getColor(R.color.default_operator_color)
                bgColor = operatorColor
                fgColor = CallDirectionApplication.applicationContext().getColor(R.color.default_operator_text_color)
            } else {
                bgColor = operatorColor
                val opaqueColor = Utils.changeAlpha(operatorColor, 255)
                // The default operator code keeps the default text color even when a color is
                // configured for it.
                if (opCode == CallDirectionApplication.applicationContext().getString(R.string.default_operator_code))
                    fgColor = CallDirectionApplication.applicationContext().getColor(R.color.default_operator_text_color)
                else
                    fgColor = opaqueColor
            }

            // icon
            var icon: String? = Config.opIconsMap!!.get(opCode)
            // A code without an icon entry uses the default icon name, and a name that matches no
            // drawable resolves to resource ID 0.
            if (icon == null) {
                Log.e(OnTopService.TAG, "OnTopService.setOperator; icon not found for operator code " + opCode)
                icon = CallDirectionApplication.applicationContext().getString(R.string.default_operator_icon)
            }
            val packageName = CallDirectionApplication.applicationContext().getPackageName()
            val resId = CallDirectionApplication.applicationContext().getResources().getIdentifier(icon, "drawable", packageName)

            // set text
            GlobalState.emptyView.setText(operator, fgColor)
            // set background color
            GlobalState.emptyView.setBgColor(bgColor)
            // set resID
            GlobalState.emptyView.setBgResource(resId)

            return opCode
        }
        return null
    }

    /**
     * Tries to find operator for given operator code, falls back to the default operator
     */
    fun trySetOperator(opCode: String) {

        // The first attempt uses the given code as is.
        val operatorCode = setOperator(opCode)

        // operator not found
        if (operatorCode == null) {
            // fallback to default
            val defaultOperatorCode = CallDirectionApplication.applicationContext().getResources().getString(R.string.default_operator_code)
            // If the default code also has no operator name, this call returns null as well; the
            // result is ignored and the view keeps its gray styling.
            setOperator(defaultOperatorCode)
        }
    }
}
