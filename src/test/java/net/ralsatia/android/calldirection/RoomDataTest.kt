/*
 * Robolectric tests for the Room repositories PhoneNumberRepo and ParameterRepo. forgetDatabase
 * destroys the AppDatabase instance before and after each test, so no test reuses another's
 * instance. Sync calls run through offMain because Room refuses the main thread. Async calls are
 * checked through observed LiveData polled with idleUntil. The tests cover replacement on insert,
 * null for a missing key, the remote look-up behind getOne, the encoding of + in the request, and
 * the STRING fallback for an unknown type code.
 */
package net.ralsatia.android.calldirection

import android.app.Application
import android.arch.lifecycle.LiveData
import java.util.Date
import net.ralsatia.android.calldirection.roomdb.AppDatabase
import net.ralsatia.android.calldirection.roomdb.Parameter
import net.ralsatia.android.calldirection.roomdb.ParameterRepo
import net.ralsatia.android.calldirection.roomdb.PhoneNumber
import net.ralsatia.android.calldirection.roomdb.PhoneNumberRepo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class RoomDataTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Before
    @After
    fun forgetDatabase() = AppDatabase.destroyInstance()

    /**
     * Room's LiveData runs its query only while it has an active observer, so an empty
     * forever-observer keeps the value updating.
     */
    private fun <T> LiveData<T>.observed(): LiveData<T> = apply { observeForever { } }

    @Test
    fun phoneNumbersAreStoredReplacedAndMissedAsNull() {
        val repo = PhoneNumberRepo(app)
        // Date(1000L) is one second after the epoch in milliseconds; the read-back must equal the
        // inserted object.
        offMain { repo.insertSync(PhoneNumber("601234567", "PLUS", Date(1000L))) }
        val stored = offMain { repo.getOneSync("601234567") }
        assertEquals(PhoneNumber("601234567", "PLUS", Date(1000L)), stored)
        // Inserting the same number again replaces the row: the operator becomes PLAY and no error
        // is raised.
        offMain { repo.insertSync(PhoneNumber("601234567", "PLAY", Date(2000L))) }
        assertEquals("PLAY", offMain { repo.getOneSync("601234567") }.operator)
        // The explicit nullable type lets offMain return the null that a missing number gives.
        assertNull(offMain<PhoneNumber?> { repo.getOneSync("600000000") })
    }

    @Test
    fun getOneIsFilledByTheRemoteLookUp() {
        startOperatorService()
        // getOne is observed, so the row written after the remote look-up reaches live.value.
        val live = PhoneNumberRepo(app).getOne("602123456").observed()
        idleUntil { live.value != null }
        assertEquals("TMOBILE", live.value!!.operator)
    }

    @Test
    fun remoteLookUpSendsThePlusEncodedAndStoresNoReplyWithoutProvider() {
        val repo = PhoneNumberRepo(app)
        // No row is written for this reply, so the test waits on the log line that marks the
        // response as read.
        withServiceReply("{\"providername\": \"Plus\"}") {
            repo.getOne("+48601234567")
            idleUntil { ShadowLog.getLogsForTag(PhoneNumberRepo.TAG).any { it.msg.startsWith("JSON Response content") } }
        }
        // The + in the number is sent URL-encoded as %2B in the msisdn parameter.
        assertEquals("%2B48601234567", lastServedUrl!!.query.substringAfter("msisdn="))
        assertNull(offMain<PhoneNumber?> { repo.getOneSync("+48601234567") })
    }

    @Test
    fun parametersSyncCallsChangeTheTable() {
        val repo = ParameterRepo(app)
        offMain {
            // Insert and then update on the same USERNAME key leave one row with value bob.
            repo.insertSync(Parameter(Parameter.USERNAME, "ann", Parameter.Type.STRING))
            repo.insertSync(Parameter("count", "3", Parameter.Type.INTEGER))
            repo.updateOneSync(Parameter(Parameter.USERNAME, "bob", Parameter.Type.STRING))
        }
        assertEquals(Parameter("count", "3", Parameter.Type.INTEGER), offMain { repo.getOneSync("count") })
        assertEquals("bob", offMain { repo.getOneSync(Parameter.USERNAME) }.value)
        offMain { repo.deleteOneSync("count") }
        assertEquals(listOf(Parameter(Parameter.USERNAME, "bob", Parameter.Type.STRING)), offMain { repo.getAllParametersSync() })
        offMain { repo.deleteAllSync() }
        assertEquals(0, offMain { repo.getAllParametersSync() }!!.size)
    }

    @Test
    fun parametersAsyncCallsReachTheLiveData() {
        val repo = ParameterRepo(app)
        val all = repo.getAllParameters()!!.observed()
        val token = repo.getOne(Parameter.TOKEN).observed()
        // Both async inserts must reach both LiveData objects before the update is sent.
        repo.insert(Parameter(Parameter.TOKEN, "t1", Parameter.Type.STRING))
        repo.insert(Parameter("since", "5", Parameter.Type.DATE))
        idleUntil { all.value?.size == 2 && token.value?.value == "t1" }
        repo.updateOne(Parameter(Parameter.TOKEN, "t2", Parameter.Type.STRING))
        idleUntil { token.value?.value == "t2" }
        repo.deleteOne("since")
        idleUntil { all.value?.size == 1 }
        repo.deleteAll()
        // After deleteAll, the all-parameters list is empty and the single-key LiveData becomes
        // null.
        idleUntil { all.value?.isEmpty() == true && token.value == null }
    }

    @Test
    fun unknownTypeCodeReadsAsString() {
        val repo = ParameterRepo(app)
        offMain {
            // Raw SQL writes type code 9, which Room's own calls do not produce, to show how it is
            // read back.
            AppDatabase.getInstance(app)!!.openHelper.writableDatabase
                    .execSQL("INSERT INTO parameter (`key`, value, type) VALUES (?, ?, ?)", arrayOf("odd", "x", 9))
        }
        assertEquals(Parameter.Type.STRING, offMain { repo.getOneSync("odd") }.type)
    }
}
