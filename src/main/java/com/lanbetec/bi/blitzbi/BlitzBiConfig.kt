/*
 * Upload settings of the event send handler: the URL the batches are posted to.
 */
package com.lanbetec.bi.blitzbi

class BlitzBiConfig(val mBaseUrl: String)
