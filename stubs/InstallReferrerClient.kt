// Stand-in for Play's Install Referrer library and Play Store: the referrer is the system property install.referrer.
package com.android.installreferrer.api

import android.content.Context

interface InstallReferrerStateListener {
    fun onInstallReferrerSetupFinished(responseCode: Int)
}

class ReferrerDetails(val installReferrer: String?)

class InstallReferrerClient {
    val installReferrer = ReferrerDetails(System.getProperty("install.referrer"))

    fun startConnection(listener: InstallReferrerStateListener) =
        listener.onInstallReferrerSetupFinished(if (installReferrer.installReferrer == null) 1 else InstallReferrerResponse.OK)

    fun endConnection() {}

    object InstallReferrerResponse {
        const val OK = 0
    }

    companion object {
        fun newBuilder(context: Context) = this

        fun build() = InstallReferrerClient()
    }
}
