/*
 * A background Android service that loads operator names, colors, icons and error texts from XML
 * resources into Config, and listens to call-state changes through TelephonyManager. runQuery
 * sends the phone number to an HTTP endpoint with Fuel and reads "provider" from the JSON reply.
 * It then paints that operator, or an error, onto GlobalState.emptyView and stores the
 * number-to-provider pair through DSDelegate. GlobalState is the shared hub: the listener writes
 * telState and clears visible, and setOperator and setError only touch the view while visible is
 * true. The maps must be loaded in onCreate before any lookup.
 */
package net.ralsatia.android.calldirection.service

import android.annotation.SuppressLint
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.IBinder
import android.support.v4.content.ContextCompat
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import android.util.Log
import android.view.WindowManager
import android.widget.TextView
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result
import java.net.URLEncoder
import java.util.HashMap
import java.util.Timer
import java.util.TimerTask
import net.ralsatia.android.calldirection.CallDirectionApplication
import net.ralsatia.android.calldirection.Config
import net.ralsatia.android.calldirection.Constants
import net.ralsatia.android.calldirection.GlobalState
import net.ralsatia.android.calldirection.R
import net.ralsatia.android.calldirection.data.DSDelegate
import net.ralsatia.android.calldirection.data.Operator
import net.ralsatia.android.calldirection.utils.Utils
import org.json.JSONException
import org.json.JSONObject

class OnTopService : Service() {

    companion object {

        /**
         * Set in onCreate and cleared in onDestroy, so it is non-null only while a service object
         * is alive.
         */
        private var instance: OnTopService? = null

        val TAG = "CallDir"

        /**
         * Lets other code check whether the service is running without holding a reference to it.
         */
        val isInstanceCreated: Boolean
            get() = instance != null
    }

    /**
     * Read through the application context when the object is built; runQuery appends "&msisdn="
     * to it.
     */
    private val BASE_URL = CallDirectionApplication.applicationContext().getString(R.string.base_url)

    private var timer: Timer? = null
    /**
     * Keeps the number most recently passed to runQuery.
     */
    private var phoneNumber: String? = null

    /**
     * Both are kept as fields so onDestroy can unregister the same listener from the same manager.
     */
    internal var telMgr: TelephonyManager? = null
    internal var phoneStateListener: PhoneStateListener? = null

    /**
     * Returning null means the service can only be started, not bound.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()
        // Published before anything else so other components can reach the service as soon as it
        // exists.
        instance = this
        Log.d(TAG, "OnTopService.onCreate;")
        GlobalState.service = this

        // Loads the lookup maps before the listener is registered, so setOperator and setError
        // always find them filled.
        loadOperatorsMap(null)

        telMgr = this.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager;
        // Maps the three platform call states onto GlobalState.telState, and on IDLE tears down
        // the overlay.
        phoneStateListener = object : PhoneStateListener() {
            override fun onCallStateChanged(state: Int, incomingNumber: String?) {
                when (state) {
                    TelephonyManager.CALL_STATE_IDLE -> {
                        Log.i(TAG, "PhoneStateListener.onCallStateChanged; CALL_STATE_IDLE");
                        GlobalState.telState = TelephonyManager.CALL_STATE_IDLE
                        Log.d(TAG, "PhoneStateListener.onCallStateChanged; requiring query Timer to stop")


                        Log.d(TAG, "PhoneStateListener.onCallStateChanged; is window visible?")
                        // When the call ends with no overlay shown there is nothing to remove;
                        // telState is already IDLE at this point.
                        if (!GlobalState.visible) {
                            Log.d(TAG, "PhoneStateListener.onCallStateChanged; window is not visible, breaking")
                            return
                        }
                        Log.d(TAG, "PhoneStateListener.onCallStateChanged; window is visible")

                        val manager = this@OnTopService.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                        if (GlobalState.emptyView != null) {
                            Log.d(TAG, "PhoneStateListener.onCallStateChanged; removing empty view from WindowManager")
                            // removeView throws if the view is not attached to the WindowManager.
                            // The exception is caught so that visible is still reset below.
                            try {
                                manager.removeView(GlobalState.emptyView)
                                Log.i(TAG, "PhoneStateListener.onCallStateChanged; empty view removed from WindowManager")
                            } catch(e: Exception) {
                                Log.w(TAG, "PhoneStateListener.onCallStateChanged; exception when removing empty view from WindowManager")
                            }

                        } else {
                            Log.i(TAG, "PhoneStateListener.onCallStateChanged; empty view is null")
                        }
                        // With visible false, an HTTP reply that arrives after hang-up makes
                        // setOperator and setError return early instead of drawing on the removed
                        // view.
                        GlobalState.visible = false

                        Log.i(TAG, "PhoneStateListener.onCallStateChanged; requesting http thread stop")
                        Log.i(TAG, "PhoneStateListener.onCallStateChanged; http thread stop requested")

                    }
                    TelephonyManager.CALL_STATE_OFFHOOK -> {
                        Log.i(TAG, "PhoneStateListener.onCallStateChanged; CALL_STATE_OFFHOOK");

                        Log.d(TAG, "PhoneStateListener.onCallStateChanged; now cache should be called")
                        Log.d(TAG, "PhoneStateListener.onCallStateChanged; context is "+ this@OnTopService)
                        Log.d(TAG, "PhoneStateListener.onCallStateChanged; app context is "+ this@OnTopService.getApplicationContext())
                        Log.d(TAG, "PhoneStateListener.onCallStateChanged; thread is "+ Thread.currentThread())

                        GlobalState.telState = TelephonyManager.CALL_STATE_OFFHOOK

                        Log.d(TAG, "PhoneStateListener.onCallStateChanged; requesting offhook timer stop")
                        // Answering a call cancels the pending offhook timer kept in GlobalState.
                        stopTimer(GlobalState.offhookTimer, GlobalState.offhookTimerTask, "offhook")
                        Log.i(TAG, "PhoneStateListener.onCallStateChanged; offhook timer stop requested")

                    }
                    TelephonyManager.CALL_STATE_RINGING -> {
                        Log.i(TAG, "PhoneStateListener.onCallStateChanged; CALL_STATE_RINGING");
                        // the app's own state code for ringing
                        GlobalState.telState = Constants.TelStates.TEL_STATE_RINGING

                        Log.d(TAG, "PhoneStateListener.onCallStateChanged; requesting offhook timer stop")
                        // A new ringing call also cancels any pending offhook timer.
                        stopTimer(GlobalState.offhookTimer, GlobalState.offhookTimerTask, "offhook")
                        Log.i(TAG, "PhoneStateListener.onCallStateChanged; offhook timer stop requested")
                    }
                }
            }
        }
        // From here on onCallStateChanged is invoked for every call-state change until onDestroy
        // calls listen with LISTEN_NONE.
        telMgr!!.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.i(TAG, "OnTopService.onStartCommand; received start id " + startId + ": " + intent)
        // START_STICKY asks the system to recreate the service after it is killed, and the new
        // start command then gets a null intent, which is why intent is nullable.
        return Service.START_STICKY
    }

    @SuppressLint("NewApi")
    override fun onConfigurationChanged(newConfig: Configuration) {
        Log.i(TAG, "OnTopService.onConfigurationChanged;")
        val lang = newConfig.locale.language
        val locale = newConfig.locale
        // Maps are reloaded only when no locale was stored yet or the language differs. For
        // example, en to de reloads, because getXml resolves resources for the new configuration.
        // A rotation that keeps en changes nothing.
        if (GlobalState.locale == null || GlobalState.locale!!.language != lang) {
            Log.i(TAG, "OnTopService.onConfigurationChanged; language set first time or changed, loading maps and setting locale")
            loadOperatorsMap(null)
            GlobalState.locale = locale
        }
    }

    override fun onDestroy() {
        Log.i(TAG, "OnTopService.onDestroy;")
        instance = null
        // Safe call, because telMgr is only set once onCreate has run.
        telMgr?.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE)
        GlobalState.service = null
    }

    /**
     * Rebuilds every Config lookup table from resource XML. The icon and error maps get fresh
     * HashMaps before they are filled, so entries from a previous language do not survive a
     * reload.
     */
    private fun loadOperatorsMap(textView: TextView?) {
        Log.d(TAG, "OnTopService.loadOperatorsMap")
        Config.loadOperatorsMap(resources.getXml(R.xml.operators))
        Config.loadOperatorColorsMap(resources.getXml(R.xml.operator_colors))
        Config.opIconsMap = HashMap<String, String>()
        Config.loadMap(resources.getXml(R.xml.operator_icons), Config.opIconsMap, "operator", "code", "icon")
        Config.errorsMap = HashMap<String, String>()
        Config.loadErrorsMap(resources.getXml(R.xml.errors), Config.errorsMap)
    }

    fun runQuery(phoneNumber: String) {
        Log.d(TAG, "OnTopService.runQuery((String)" + phoneNumber + ");")
        this.phoneNumber = phoneNumber
        Log.d(TAG, "OnTopService.runQuery; thread is " + Thread.currentThread().name)

        // The number is form-encoded before it is put in the query, so "+49 170" becomes
        // "%2B49+170".
        var url = "${BASE_URL}&msisdn=" + URLEncoder.encode(phoneNumber, "UTF-8")

        Log.d(TAG, "OnTopService.runQuery; url = $url")

        // Fuel runs the request and then calls this block. A failed request shows the default
        // error code. A successful one is parsed for the provider fields.
        Fuel.get(url)
                .responseJson { _, response, result ->
                    when (result) {
                        is Result.Failure -> {
                            val ex = result.getException()
                            Log.e(TAG, "Exception on GET: " + ex)
                            setError(resources.getString(R.string.default_error_code))
                        }
                        is Result.Success -> {
                            Log.d(TAG, "JSON Response: " + response)
                            val content = result.get().content
                            Log.d(TAG, "JSON Response content: " + content)
                            // A response without "provider" or "providername" makes getString
                            // throw JSONException. The error is shown and nothing is stored then.
                            val provider: String
                            val providerName: String
                            try {
                                val json = JSONObject(content)
                                provider = json.getString("provider")
                                providerName = json.getString("providername")
                            } catch (e: JSONException) {
                                Log.e(TAG, "JSON Exception on reading provider: " + e)
                                setError(resources.getString(R.string.default_error_code))
                                return@responseJson
                            }
                            val operator = Operator(provider, providerName)
                            // trySetOperator falls back to the default operator when the provider
                            // code has no entry in operatorsMap.
                            trySetOperator(provider)

                            // The context is set before insertOperator, which records the number
                            // together with the provider code.
                            DSDelegate.setContext(this@OnTopService)
                            DSDelegate.insertOperator(phoneNumber, provider)
                        }
                    }
                }
    }

    /**
     * Cancels the task first, and task.cancel returns true only if that stopped a pending run.
     * timer.cancel then discards anything else scheduled on the timer. When the timer is null, the
     * task is left as it is.
     */
    fun stopTimer(timer: Timer?, task: TimerTask, desc: String) {
        Log.d(TAG, "OnTopService.stopTimer((Timer)$timer, (TimerTask)$task, (String)$desc)")
        Log.d(TAG, "OnTopService.stopTimer; thread is " + Thread.currentThread().name)
        Log.d(TAG, "OnTopService.stopTimer; is Timer null?")
        if (timer != null) {
            Log.d(TAG, "OnTopService.stopTimer; Timer appeared not null")
            Log.d(TAG, "OnTopService.stopTimer; cancelling TimerTask")
            Log.d(TAG, "OnTopService.stopTimer; TimerTask canceled; was task prevented from execution? " + task.cancel())
            Log.d(TAG, "OnTopService.stopTimer; cancelling Timer")
            timer.cancel()
            Log.d(TAG, "OnTopService.stopTimer; Timer canceled")
        } else {
            Log.d(TAG, "OnTopService.stopTimer; Timer appeared null")
        }
    }

    /**
     * Returns null only when opCode is missing from operatorsMap. While the overlay is hidden it
     * returns opCode untouched, so trySetOperator does not fall back in that case.
     */
    internal fun setOperator(opCode: String): String? {
        Log.i(TAG, "OnTopService.setOperator((String)$opCode);")

        Log.d(TAG, "OnTopService.setOperator; testing if window visible")
        if (!GlobalState.visible) {
            Log.d(TAG, "OnTopService.setOperator; window not visible, returning")
            return opCode
        }
        Log.d(TAG, "OnTopService.setOperator; window visible")

        val opName = Config.operatorsMap[opCode]
        if (opName != null) {
            // With no configured color, both background and text use the default colors. Otherwise
            // the text color comes from Utils.changeAlpha(opColor, 0xFF), except for the default
            // operator code, which keeps the default text color.
            var opColor = Config.operatorColors[opCode]
            var opTextColor = 0
            if (opColor == null) {
                Log.e(TAG, "OnTopService.setOperator; color not found for operator code " + opCode)
                opColor = resources.getColor(R.color.default_operator_color)
                opTextColor = resources.getColor(R.color.default_operator_text_color)
            } else {
                opTextColor = Utils.changeAlpha(opColor, 0xFF)
                if (opCode == this@OnTopService.resources.getString(R.string.default_operator_code)) {
                    opTextColor = resources.getColor(R.color.default_operator_text_color)
                }
            }
            Log.d(TAG, "OnTopService.setOperator; setting backgroud color to " + Integer.toHexString(opColor))

            // An operator without an icon entry uses the default icon name from resources.
            var opIcon = Config.opIconsMap[opCode]
            if (opIcon == null) {
                Log.e(TAG, "OnTopService.setOperator; icon not found for operator code " + opCode)
                opIcon = this@OnTopService.resources.getString(R.string.default_operator_icon)
            }
            Log.d(TAG, "OnTopService.setOperator; setting icon to " + opIcon)

            var resPackage = this@OnTopService.baseContext.packageName
            Log.d(TAG, "OnTopService.setOperator; package name is " + resPackage)
            var resDrawable = "drawable"
            // The icon name is turned into a drawable id at run time, and getIdentifier returns 0
            // when no drawable has that name.
            var resId = this@OnTopService.baseContext.resources.getIdentifier(opIcon, resDrawable, resPackage)
            Log.d(TAG, "OnTopService.setOperator; setting background resource to " + Integer.toHexString(resId))
            GlobalState.emptyView.setText(opName, opTextColor)
            GlobalState.emptyView.setBgColor(opColor)
            GlobalState.emptyView.setBgResource(resId)
            return opCode
        } else {
            return null;
        }
    }

    /**
     * Example: a reply with provider "XYZ" that is not in operatorsMap makes setOperator return
     * null. The default operator code is then tried. If that code is missing too, the view is left
     * unchanged.
     */
    fun trySetOperator(opCode: String) {
        Log.i(TAG, "OnTopService.trySetOperator((String)$opCode")

        if (setOperator(opCode) == null) {
            var defaultOperatorCode = resources.getString(R.string.default_operator_code)
            Log.i(TAG, "OnTopService.trySetOperator; setOperator returned null, calling it with op code$defaultOperatorCode")
            setOperator(defaultOperatorCode);
        }
    }


    /**
     * Does nothing while the overlay is hidden. Otherwise the view shows the error text in light
     * gray on the default operator color with the default icon.
     */
    internal fun setError(error: String) {
        Log.i(TAG, "OnTopService.setError((String)" + error + ");")

        Log.d(TAG, "OnTopService.setError; testing if window visible")
        if (!GlobalState.visible) {
            Log.d(TAG, "OnTopService.setError; window not visible, returning")
            return
        }
        Log.d(TAG, "OnTopService.setError; window visible")

        val opText = Config.errorsMap[error]
        var text: String? = null
        // An unknown error code falls back to the text stored under the default error code.
        if (opText == null) {
            var defaultErrorCode = resources.getString(R.string.default_error_code)
            Log.w(TAG, "OnTopService.setError; resorting to default error " + defaultErrorCode)
            text = Config.errorsMap[defaultErrorCode]
        } else {
            text = opText
        }
        Log.d(TAG, "OnTopService.setError; setting text to " + text!!)

        // This color only goes into the log line; the background below comes from
        // R.color.default_operator_color.
        val opColor: Int = Config.operatorColors["NOOP"]!!
        Log.d(TAG, "OnTopService.setError; setting backgroud color to" + Integer.toHexString(opColor))

        // Only logged; the background resource actually applied is the default icon looked up
        // below.
        var resourceId = R.drawable.call_direction_bw
        Log.d(TAG, "OnTopService.setError; setting background resource to " + Integer.toHexString(resourceId))
        GlobalState.emptyView.setText(text, Constants.lightGray);
        GlobalState.emptyView.setBgColor(ContextCompat.getColor(this, R.color.default_operator_color))

        val defIcon = resources.getString(R.string.default_operator_icon)
        Log.d(TAG, "OnTopService.setError; default icon is $defIcon")
        val packageName = this.packageName
        // Resolves the default icon name to a drawable id, the same way setOperator does.
        var drawableResourceId = this.resources.getIdentifier(defIcon, "drawable", packageName)
        Log.d(TAG, "OnTopService.setError; default icon resource id is  $drawableResourceId")
        GlobalState.emptyView.setBgResource(drawableResourceId)
    }

}
