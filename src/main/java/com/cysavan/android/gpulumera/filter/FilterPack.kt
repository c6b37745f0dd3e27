/*
 * Names a filter pack by id, with a mutable order that FilterGroup shifts.
 */
package com.cysavan.android.gpulumera.filter

class FilterPack(val id: Int, val packName: String, var order: Int)
