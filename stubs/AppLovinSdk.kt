// Stand-in for the AppLovin ad SDK (not served here): it starts nothing.
package com.applovin.sdk

import android.content.Context

object AppLovinSdk {
    fun initialize(context: Context, userId: String) {}
}
