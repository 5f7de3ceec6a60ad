/*
 * Fronts the phone_number cache with a remote lookup of a number's operator. getOne hands back
 * Room's LiveData for the number at once, while refreshOne checks on a worker thread whether the
 * row already exists. If it does not, refreshOne requests the JSON reply, reads "provider" from it
 * and inserts a new row dated now. That insert is what makes the already returned LiveData emit,
 * so callers should observe it rather than read it once. A failed request or a malformed reply
 * stores nothing, so the next getOne tries the lookup again.
 */
package net.ralsatia.android.calldirection.roomdb

import android.app.Application
import android.arch.lifecycle.LiveData
import android.util.Log

import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.result.Result

import java.net.URLEncoder
import java.util.Date

import kotlin.concurrent.thread

import net.ralsatia.android.calldirection.CallDirectionApplication
import net.ralsatia.android.calldirection.R

import org.json.JSONException
import org.json.JSONObject
import org.slf4j.LoggerFactory

class PhoneNumberRepo(app: Application) {
    private lateinit var mDao: PhoneNumberDao

    companion object {
        var TAG: String = "CallDir"
            private set
        val logger = LoggerFactory.getLogger(TAG)
        val BASE_URL = CallDirectionApplication.applicationContext().getString(R.string.base_url)
    }

    init {
        val db = AppDatabase.getInstance(app)
        // Throws if the database instance is null, so construction fails instead of leaving mDao
        // unset.
        mDao = db!!.phoneNumberDao()
    }

    fun getOne(msisdn: String): LiveData<PhoneNumber> {
        refreshOne(msisdn)
        return mDao.getOne(msisdn)
    }

    fun getOneSync(msisdn: String): PhoneNumber {
        return mDao.getOneSync(msisdn)
    }

    fun insertSync(phoneNumber: PhoneNumber) {
        mDao.insert(phoneNumber)
    }

    /**
     * Every call spawns its own thread, so two calls for one uncached number can both fetch; the
     * REPLACE insert still keeps one row, with the later write winning.
     */
    fun refreshOne(msisdn: String) {
        thread(start = true) {
            val result = getOneSync(msisdn)
            // Only numbers not yet cached are looked up remotely
            if (result == null) {
                (BASE_URL + "&msisdn=" + URLEncoder.encode(msisdn, "UTF-8"))
                        .httpGet()
                        .responseJson { request, response, result ->
                            when (result) {
                                is Result.Failure -> {
                                    val ex = result.getException()
                                    Log.e(TAG, "Exception on GET: $ex")
                                }
                                is Result.Success -> {
                                    Log.d(TAG, "JSON Response: $response")
                                    val jsonMessage = result.value.content
                                    Log.d(TAG, "JSON Response content: $jsonMessage")
                                    val provider: String
                                    try {
                                        val jsonObj = JSONObject(jsonMessage)
                                        provider = jsonObj.getString("provider")
                                        // Value unused, but a response without it is rejected
                                        jsonObj.getString("providername")
                                    } catch (e: JSONException) {
                                        Log.e(TAG, "JSON Exception on reading provider: $e")
                                        // Returns only from this callback, so a reply that lacks
                                        // either key stores no row.
                                        return@responseJson
                                    }
                                    // The reply arrives on the main thread, where Room refuses
                                    // to write.
                                    thread { mDao.insert(PhoneNumber(msisdn, provider, Date())) }
                                }
                            }
                        }
            }
        }
    }

}
