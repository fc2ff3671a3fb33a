// Stand-in for the IronSource ad SDK (not served here): it starts nothing.
package com.ironsource.mediationsdk

import android.content.Context

object IronSource {
    fun init(context: Context) {}
}
