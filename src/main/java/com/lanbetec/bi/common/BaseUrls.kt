/*
 * The server address the HTTP executor is built for.
 */
package com.lanbetec.bi.common

class BaseUrls(val baseUrl: String)
