/*
 * Application subclass that records itself in a companion-object singleton when it is constructed.
 * In onCreate it starts a Mint crash-reporting session and then sets up time-based logback
 * logging.
 */
package net.ralsatia.android.calldirection

import android.app.Application
import android.content.res.XmlResourceParser
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager

import com.splunk.mint.Mint

import net.ralsatia.android.calldirection.logging.Logging

class CallDirectionApplication: Application() {
    companion object {
        const val TAG = "CallDir"

        lateinit var instance:CallDirectionApplication
        var telephonyManager: TelephonyManager? = null
        var phoneStateListener: PhoneStateListener? = null

        fun applicationContext(): CallDirectionApplication = instance
    }

    /**
     * Runs at construction, before onCreate, so applicationContext() already works for anything
     * built later, such as OperatorRepository reading its base URL.
     */
    init { instance = this }

    override fun onCreate() {
        super.onCreate()

        Mint.initAndStartSession(this, "YOUR_MINT_API_KEY")
        val xml : XmlResourceParser = resources.getXml(R.xml.operators)
        xml.close()

        Logging.configureLogbackTimeBased()
    }
}
