// Stand-in for Firebase's FirebaseApp, a hosted service not rebuilt here: named apps kept in
// this process, which can be deleted.
package com.google.firebase

class FirebaseApp(@JvmField val name: String) {
    @JvmField var deleted = false

    fun delete() {
        deleted = true
        apps.remove(name)
    }

    companion object {
        @JvmField val apps = HashMap<String, FirebaseApp>()

        @JvmStatic fun initializeApp(name: String) = FirebaseApp(name).also { apps[name] = it }

        @JvmStatic fun getInstance(name: String) = apps[name] ?: throw IllegalStateException("FirebaseApp $name doesn't exist")
    }
}
