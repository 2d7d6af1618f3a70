/*
 * Checks that starting the application builds the default Firebase app from options cached in
 * shared preferences, and rebuilds it only when those options change. Each test writes the cache
 * through cache(), calls onCreate on the Robolectric application directly, and then reads back
 * FirebaseApp.getInstance(). The After hook removes every Firebase app, so each test begins with
 * none.
 */
package co.ke.firmledger.app

import android.content.Context
import com.google.firebase.FirebaseApp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FirmledgerApplicationTest {
    /**
     * The cast throws unless the manifest's application class is FirmledgerApplication.
     */
    private val app = RuntimeEnvironment.getApplication() as FirmledgerApplication

    /**
     * FirebaseApp keeps its apps in a process-wide registry, so without this a default app would
     * outlive the test that built it.
     */
    @After
    fun deleteFirebaseApps() = FirebaseApp.getApps(app).forEach(FirebaseApp::delete)

    private fun cache(apiKey: String, projectId: String = "ledger", bucket: String = "") {
        // commit writes synchronously, so the next onCreate already reads these values; app ID and
        // sender ID stay fixed, and only key, project and bucket vary between tests.
        app.getSharedPreferences(FirebaseRuntimeOptions.PREFS, Context.MODE_PRIVATE).edit()
            .putString(FirebaseRuntimeOptions.API_KEY, apiKey)
            .putString(FirebaseRuntimeOptions.APP_ID, "1:2:android:3")
            .putString(FirebaseRuntimeOptions.SENDER_ID, "2")
            .putString(FirebaseRuntimeOptions.PROJECT_ID, projectId)
            .putString(FirebaseRuntimeOptions.STORAGE_BUCKET, bucket)
            .commit()
    }

    @Test
    fun startBuildsDefaultFirebaseAppFromCache() {
        // Holds only because the After hook deleted the apps of any earlier test.
        assertTrue(FirebaseApp.getApps(app).isEmpty())
        cache("key-1", bucket = "ledger.appspot.com")
        app.onCreate()
        val options = FirebaseApp.getInstance().options
        assertEquals(
            listOf("key-1", "1:2:android:3", "2", "ledger", "ledger.appspot.com"),
            listOf(options.apiKey, options.applicationId, options.gcmSenderId, options.projectId, options.storageBucket),
        )
    }

    @Test
    fun startKeepsMatchingAppAndReplacesChangedOne() {
        cache("key-1")
        app.onCreate()
        val first = FirebaseApp.getInstance()
        app.onCreate()
        // With the same cached options, a second start keeps the very same instance instead of
        // rebuilding it.
        assertSame(first, FirebaseApp.getInstance())
        cache("key-2")
        app.onCreate()
        val second = FirebaseApp.getInstance()
        assertNotSame(first, second)
        assertEquals("key-2", second.options.apiKey)
        // The bucket was left blank by default here, and it comes out as null rather than as an
        // empty string.
        assertNull(second.options.storageBucket)
        // The replaced app is deleted, not kept beside the new one.
        assertEquals(1, FirebaseApp.getApps(app).size)
        // An empty required value leaves the running app in place.
        cache("key-3", projectId = "")
        app.onCreate()
        assertSame(second, FirebaseApp.getInstance())
    }
}
