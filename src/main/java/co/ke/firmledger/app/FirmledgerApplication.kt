/*
 * Rebuilds the default Firebase app at process start from options that MainActivity cached in
 * shared preferences. If any of the four required values is empty, it does nothing and leaves any
 * existing default app in place. Otherwise it builds options, adds the storage bucket only when
 * non-empty, and replaces the default app unless its options already match. Any exception is
 * swallowed so that a bad cache cannot stop startup.
 */
package co.ke.firmledger.app

import android.app.Application
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions

class FirmledgerApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Re-initialise the default Firebase app from options cached at runtime, if any.
        try {
            val prefs = getSharedPreferences(FirebaseRuntimeOptions.PREFS, MODE_PRIVATE)
            val apiKey = prefs.getString(FirebaseRuntimeOptions.API_KEY, "").orEmpty()
            val appId = prefs.getString(FirebaseRuntimeOptions.APP_ID, "").orEmpty()
            val senderId = prefs.getString(FirebaseRuntimeOptions.SENDER_ID, "").orEmpty()
            val projectId = prefs.getString(FirebaseRuntimeOptions.PROJECT_ID, "").orEmpty()
            if (apiKey.isEmpty() || appId.isEmpty() || senderId.isEmpty() || projectId.isEmpty()) return
            val builder = FirebaseOptions.Builder()
                .setApiKey(apiKey)
                .setApplicationId(appId)
                .setGcmSenderId(senderId)
                .setProjectId(projectId)
            prefs.getString(FirebaseRuntimeOptions.STORAGE_BUCKET, "")
                ?.takeIf { it.isNotEmpty() }
                ?.let(builder::setStorageBucket)
            val options = builder.build()
            val existing = FirebaseApp.getApps(this).firstOrNull { it.name == FirebaseApp.DEFAULT_APP_NAME }
            // Skipping matching options avoids deleting and re-creating an app that is already
            // configured the same way.
            if (existing != null && sameOptions(existing.options, options)) return
            // The old default must go first, because initializeApp throws if an app with the
            // default name already exists.
            existing?.delete()
            FirebaseApp.initializeApp(this, options)
        } catch (_: Exception) {
        }
    }

    /**
     * Checks the same five fields the builder sets; a null storage bucket on both sides counts as
     * equal.
     */
    private fun sameOptions(current: FirebaseOptions, next: FirebaseOptions): Boolean = current.apiKey == next.apiKey &&
        current.applicationId == next.applicationId &&
        current.gcmSenderId == next.gcmSenderId &&
        current.projectId == next.projectId &&
        current.storageBucket == next.storageBucket
}
