// Stand-in for Firebase Installations, a hosted service not rebuilt here: d registers this
// installation by giving it an id, once.
package com.google.firebase.installations

import java.util.UUID

class FirebaseInstallations {
    @JvmField var fid: String? = null

    companion object {
        @JvmStatic fun d(installations: FirebaseInstallations) {
            if (installations.fid == null) installations.fid = UUID.randomUUID().toString()
        }
    }
}
