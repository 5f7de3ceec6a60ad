/*
 * Looks up the operator of a phone number over HTTP and exposes it as LiveData. getOperator
 * returns the LiveData at once. An empty number is answered on the spot; otherwise a GET with the
 * encoded number is sent, and the response callback later sets an Operator parsed from the JSON's
 * provider fields, or a fallback on any error. Each step is logged both to Android's log and to
 * slf4j.
 */
package net.ralsatia.android.calldirection.data

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.util.Log

import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result

import java.net.URLEncoder

import javax.inject.Inject

import net.ralsatia.android.calldirection.CallDirectionApplication
import net.ralsatia.android.calldirection.R

import org.json.JSONException
import org.json.JSONObject
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class OperatorRepository
@Inject constructor()
{
    private val logTag = "Calld"

    // Read once per repository from the application's resources, so CallDirectionApplication must
    // already have been constructed.
    private val BASE_URL = CallDirectionApplication.applicationContext().getString(R.string.base_url)

    fun getOperator(msisdn: String) : LiveData<Operator> {
        val operator = MutableLiveData<Operator>()

        // Empty input skips the network and sets NOOP in both fields, while the error paths below
        // use the name "Unknown operator", so callers can tell the two apart.
        if (msisdn.length == 0) {
            operator.value = Operator("NOOP", "NOOP")
            return operator
        }

        // The number is URL-encoded as UTF-8 and appended as msisdn, so "+33 6" is sent as
        // "&msisdn=%2B33+6".
        BASE_URL.plus("&msisdn=".plus(URLEncoder.encode(msisdn, "UTF-8")))
                .httpGet()
                .responseJson { _, resp, result ->
                 when(result) {
                        is Result.Failure -> {
                            val message = "Exception on GET: ".plus(result.getException())
                            Log.e(logTag, message)
                            logger.error(message)
                            operator.value = Operator("NOOP", "Unknown operator")
                        }
                        is Result.Success -> {
                            var message = "JSON Response: ".plus(resp)
                            Log.d(logTag, message)
                            logger.debug(message)

                            var json = result.value.content
                            message = "JSON Response content: ".plus(json)
                            Log.d(logTag, message)
                            logger.debug(message)

                            // Both keys must be present; a missing key or an unparsable body
                            // throws JSONException, and the operator falls back to Unknown
                            // operator.
                            try {
                                var obj = JSONObject(json)
                                var oid = obj.getString("provider")
                                var name = obj.getString("providername")
                                operator.value = Operator(oid, name)
                            } catch (e: JSONException) {
                                message = "JSON Exception on reading provider: ".plus(e)
                                Log.e(logTag, message)
                                logger.error(message)
                                operator.value = Operator("NOOP", "Unknown operator") }
                        }
                    }
                }

        return operator
    }

    companion object {
        val TAG = CallDirectionApplication.TAG
        val logger: Logger = LoggerFactory.getLogger(TAG)
    }
}
