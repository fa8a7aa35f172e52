/*
 * The app lifecycle moments the SDK turns into session events.
 */
package com.lanbetec.bi.blitzbi.interfaces

interface IBlitzBiLifeCycleCallBacks {
    fun onPause()
    fun onResume()
    fun onDestroy()
    fun onAppCrash()
}
