/*
 * Stand-in for the MoEngage core SDK, which no registry serves: the parts of a table query.
 */
package com.moengage.core.internal.model.database

class QueryParams(
    val column: Array<String>,
    val whereClause: WhereClause?,
    val orderBy: String? = null
)
