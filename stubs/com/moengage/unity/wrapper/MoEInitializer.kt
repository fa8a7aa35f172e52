/*
 * Stand-in for MoEngage's Unity wrapper, which no registry serves: builds the app's configuration
 * and initialises the MoEngage stand-in with it.
 */
package com.moengage.unity.wrapper

import android.content.Context
import com.moengage.core.MoEngage

object MoEInitializer {
    @JvmStatic
    fun initialize(context: Context, builder: MoEngage.Builder) {
        MoEngage.initialise(builder.build())
    }
}
