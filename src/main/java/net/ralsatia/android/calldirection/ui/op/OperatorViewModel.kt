/*
 * Wraps an OperatorRepository for OperatorFragment: getOperator asks the repository on every call,
 * while init fills the stored operator only once.
 */
package net.ralsatia.android.calldirection.ui.op

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.ViewModel

import net.ralsatia.android.calldirection.data.Operator
import net.ralsatia.android.calldirection.data.OperatorRepository

class OperatorViewModel() : ViewModel() {
    var repo : OperatorRepository = OperatorRepository()
    private var operator: LiveData<Operator>? = repo.getOperator("")

    /**
     * The primary constructor has already built a default repository and filled operator from it
     * before repo is swapped here.
     */
    constructor(repository: OperatorRepository) : this() {
        repo = repository
    }

    fun init(oid: String) {
        if (this.operator != null) {
            return
        }
        operator = repo.getOperator(oid)
    }

    public fun getOperator(msisdn: String) : LiveData<Operator> {
        return repo.getOperator(msisdn)
    }
}
