/*
 * Wraps ParameterDao so callers can choose between background writes and direct calls. Reads
 * return LiveData or plain results straight from the DAO. insert, updateOne, deleteOne and
 * deleteAll hand their work to small AsyncTasks and return at once. The Sync methods run on the
 * caller's thread, so they belong off the main thread.
 */
package net.ralsatia.android.calldirection.roomdb

import android.app.Application
import android.arch.lifecycle.LiveData
import android.os.AsyncTask

class ParameterRepo(app: Application) {
    private lateinit var mParameterDao: ParameterDao

    init {
        val db = AppDatabase.getInstance(app)
        // Every repo shares the single database from AppDatabase and takes its parameter DAO.
        mParameterDao = db!!.parameterDao()
    }

    fun getAllParameters(): LiveData<List<Parameter>>? = mParameterDao.getAll()

    fun getAllParametersSync(): List<Parameter>? = mParameterDao.getAllSync()

    fun getOne(key: String) = mParameterDao.getOne(key)

    fun getOneSync(key: String) = mParameterDao.getOneSync(key)

    fun insert(parameter: Parameter) {
        // execute queues work on AsyncTask's default serial executor, so the writes run one at a
        // time in the order they were issued.
        InsertAsyncTask(mParameterDao).execute(parameter)
    }

    fun insertSync(parameter: Parameter) {
        mParameterDao.insert(parameter)
    }

    fun updateOne(parameter: Parameter) {
        UpdateAsyncTask(mParameterDao).execute(parameter)
    }

    fun updateOneSync(parameter: Parameter) {
        mParameterDao.updateOne(parameter)
    }

    fun deleteOne(key: String) {
        DeleteAsyncTask(mParameterDao).execute(key)
    }

    fun deleteOneSync(key: String) {
        mParameterDao.deleteOne(key)
    }

    fun deleteAll() {
        // Passing no key makes DeleteAsyncTask clear the whole table.
        DeleteAsyncTask(mParameterDao).execute()
    }

    fun deleteAllSync() {
        mParameterDao.deleteAll()
    }

    private class InsertAsyncTask(dao: ParameterDao) : AsyncTask<Parameter, Void, Void>() {
        private val mDao: ParameterDao = dao

        override fun doInBackground(vararg params: Parameter): Void? {
            // Only the first argument is written; any extra parameters passed to execute are
            // ignored.
            mDao.insert(params[0])
            return null
        }
    }

    private class UpdateAsyncTask(dao: ParameterDao) : AsyncTask<Parameter, Void, Void>() {
        private val mDao: ParameterDao = dao

        override fun doInBackground(vararg params: Parameter): Void? {
            mDao.updateOne(params[0])
            return null
        }
    }

    private class DeleteAsyncTask(dao: ParameterDao) : AsyncTask<String, Void, Void>() {
        private val mDao: ParameterDao = dao

        // No key given means delete everything
        override fun doInBackground(vararg keys: String): Void? {
            if (keys.isNotEmpty()) mDao.deleteOne(keys[0]) else mDao.deleteAll()
            return null
        }
    }
}
