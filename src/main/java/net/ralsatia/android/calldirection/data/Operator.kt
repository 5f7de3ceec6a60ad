/*
 * Mutable holder for an operator's identifier and display name, as returned by lookups.
 */
package net.ralsatia.android.calldirection.data

class Operator constructor(oid:String, name:String) {
    var oid = oid
    var name: String? = name
}
