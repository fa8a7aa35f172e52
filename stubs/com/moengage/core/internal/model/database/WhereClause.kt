/*
 * Stand-in for the MoEngage core SDK, which no registry serves: a selection with its ? arguments.
 */
package com.moengage.core.internal.model.database

class WhereClause(val whereClause: String, val whereArgs: Array<String>)
