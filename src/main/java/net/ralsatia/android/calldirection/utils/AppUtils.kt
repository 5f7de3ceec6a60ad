/*
 * Loads operator XML resources into Config maps once per process, guarded by a companion flag.
 * loadOperatorsMap reads the operators, operator colors, operator icons and errors resources in
 * that order, each through its own Config loader, using the application context so no instance is
 * needed.
 */
package net.ralsatia.android.calldirection.utils

import android.content.Context
import android.content.ContextWrapper
import android.content.res.XmlResourceParser
import android.util.Log

import java.util.HashMap

import net.ralsatia.android.calldirection.CallDirectionApplication
import net.ralsatia.android.calldirection.Config
import net.ralsatia.android.calldirection.R
import net.ralsatia.android.calldirection.service.OnTopService

import org.xmlpull.v1.XmlPullParser

class AppUtils(var context: Context) : ContextWrapper(context) {

    private fun loadNonStatically() {
        var baseUrl = resources.getString(R.string.base_url)
        var parser: XmlPullParser
        parser = CallDirectionApplication.applicationContext().resources.getXml(R.xml.operators)
    }

    companion object {

        /**
         * Set only after all four loads finish, so an exception in any load leaves it false and
         * the next call starts over.
         */
        private var operatorsLoaded = false

        public fun loadOperatorsMap() {
            if (operatorsLoaded) {
                return
            }
            Log.d(OnTopService.TAG, "OnTopService.loadOperatorsMap")
            var parser: XmlResourceParser
            parser = CallDirectionApplication.applicationContext().resources.getXml(R.xml.operators)
            Config.loadOperatorsMap(parser)
            parser = CallDirectionApplication.applicationContext().resources.getXml(R.xml.operator_colors)
            Config.loadOperatorColorsMap(parser)
            parser = CallDirectionApplication.applicationContext().resources.getXml(R.xml.operator_icons)
            // A fresh map replaces any earlier one before loadMap fills it using the element and
            // attribute names given.
            Config.opIconsMap = HashMap()
            Config.loadMap(parser, Config.opIconsMap, "operator", "code", "icon")
            parser = CallDirectionApplication.applicationContext().resources.getXml(R.xml.errors)
            Config.errorsMap = HashMap()
            Config.loadErrorsMap(parser, Config.errorsMap)
            operatorsLoaded = true
        }
    }
}
