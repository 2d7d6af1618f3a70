package co.ke.firmledger.app

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.Settings
import io.flutter.plugin.common.MethodCall
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val link = "firmledger://invoice/7"
    private val notification = Manifest.permission.POST_NOTIFICATIONS
    /**
     * apiKey and projectId are padded so the tests can check trimming; storageBucket is absent so
     * the optional key can be added per test.
     */
    private val options = mapOf("apiKey" to " key ", "appId" to "app", "messagingSenderId" to "2", "projectId" to "p ")

    /**
     * With no uri, the intent carries no data.
     */
    private fun launch(uri: String? = null) =
        Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, uri?.let(Uri::parse))).setup()

    private fun grant() = shadowOf(app).grantPermissions(notification)

    /**
     * Turns off the app's notifications in the notification manager and leaves the permission as
     * it is.
     */
    private fun switchOff() = shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)

    /** Android's answer to the request, code 4401 unless given; no [result] is a cancelled request. */
    private fun MainActivity.answer(result: Int?, code: Int = 4401) = onRequestPermissionsResult(
        code,
        listOfNotNull(result?.let { notification }).toTypedArray(),
        listOfNotNull(result).toIntArray(),
    )

    private fun firebasePrefs() = app.getSharedPreferences(FirebaseRuntimeOptions.PREFS, Context.MODE_PRIVATE)

    @Test
    fun initialLinkIsHandedOutOnce() {
        val activity = launch(link).get()
        assertEquals(link, activity.dart("links", "initial").value)
        // The second call is answered, but with null, because the first call consumed the initial
        // link.
        val again = activity.dart("links", "initial")
        assertTrue(again.answered)
        assertNull(again.value)
        assertEquals("not implemented", activity.dart("links", "latest").value)
    }

    @Test
    fun laterLinkIsPushedToDart() {
        val controller = launch()
        val heard = mutableListOf<MethodCall>()
        // Stands in for Dart's listener and records each call that MainActivity invokes on the
        // links channel.
        controller.get().flutterEngine!!.dartExecutor.binaryMessenger.listen("co.ke.firmledger.app/links") { heard += it }
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        assertEquals(listOf("link" to link), heard.map { it.method to it.arguments })
        // The new intent also replaces the activity's own intent.
        assertEquals(link, controller.get().intent.dataString)
    }

    @Test
    fun notificationsNeedPermissionAndAppSwitch() {
        val activity = launch().get()
        assertEquals(false, activity.dart("permissions", "notifications").value)
        grant()
        assertEquals(true, activity.dart("permissions", "notifications").value)
        switchOff()
        assertEquals(false, activity.dart("permissions", "notifications").value)
    }

    @Test
    fun requestNotificationsRepliesWithTheSystemAnswer() {
        val activity = launch().get()
        val reply = activity.dart("permissions", "requestNotifications")
        val again = activity.dart("permissions", "requestNotifications")
        assertFalse(reply.answered)
        // The request names only the notification permission, and neither reply is answered until
        // Android responds.
        assertEquals(notification, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        // Granting first makes the shadow's permission state agree with the answer. The reply
        // reflects that state and not the result alone, as the switched-off case below shows.
        grant()
        activity.answer(PackageManager.PERMISSION_GRANTED)
        assertEquals(listOf(true, true), listOf(reply.value, again.value))
    }

    @Test
    fun requestNotificationsFailures() {
        val activity = launch().get()
        val cancelled = activity.dart("permissions", "requestNotifications")
        // A result for another request code leaves the pending reply untouched.
        activity.answer(PackageManager.PERMISSION_GRANTED, code = 1)
        assertFalse(cancelled.answered)
        // Empty permission and result arrays, as a cancelled request gives, answer false.
        activity.answer(null)
        assertEquals(false, cancelled.value)
        val switchedOff = activity.dart("permissions", "requestNotifications")
        grant()
        switchOff()
        // The result says granted, but the app's switch is off, so the reply is false.
        activity.answer(PackageManager.PERMISSION_GRANTED)
        assertEquals(false, switchedOff.value)
        // Held but off: settings open at once and false comes back.
        assertEquals(false, activity.dart("permissions", "requestNotifications").value)
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun firstLaunchPromptAsksOnce() {
        val activity = launch().get()
        val first = activity.dart("permissions", "requestNotificationsOnFirstLaunch")
        val asked = shadowOf(activity).lastRequestedPermission
        activity.answer(PackageManager.PERMISSION_DENIED)
        assertEquals(false, first.value)
        // A second first-launch call returns false without a new request, because the activity's
        // last request is still the same object.
        assertEquals(false, activity.dart("permissions", "requestNotificationsOnFirstLaunch").value)
        assertSame(asked, shadowOf(activity).lastRequestedPermission)
    }

    @Test
    fun firstLaunchPromptIsTrueAtOnceWhenGranted() {
        grant()
        // With the permission already held, the first-launch call answers true at once and still
        // records that the prompt was made.
        assertEquals(true, launch().get().dart("permissions", "requestNotificationsOnFirstLaunch").value)
        val prefs = app.getSharedPreferences("firmledger_permissions", Context.MODE_PRIVATE)
        assertTrue(prefs.getBoolean("notifications_prompted_on_first_launch", false))
    }

    @Test
    fun openNotificationSettingsFallsBackToAppDetails() {
        val activity = launch().get()
        assertEquals(true, activity.dart("permissions", "openNotificationSettings").value)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, started.action)
        assertEquals(app.packageName, started.getStringExtra(Settings.EXTRA_APP_PACKAGE))
        // checkActivities makes starting an intent that no activity resolves fail, so the
        // notification settings screen can no longer open and the call answers false.
        shadowOf(app).checkActivities(true)
        assertEquals(false, activity.dart("permissions", "openNotificationSettings").value)
        val details = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${app.packageName}"))
        shadowOf(app.packageManager).addResolveInfoForIntent(details, ResolveInfo())
        // Once the app-details intent resolves, the call falls back to it and starts it with the
        // package URI.
        assertEquals(true, activity.dart("permissions", "openNotificationSettings").value)
        assertEquals(details.data, shadowOf(activity).nextStartedActivity.data)
    }

    @Test
    fun cacheOptionsStoresTrimmedValues() {
        val activity = launch().get()
        val bucket = options + ("storageBucket" to " ledger.appspot.com ")
        assertEquals(true, activity.dart("firebase-runtime", "cacheOptions", bucket).value)
        // Values are stored trimmed under snake_case keys, and nothing is stored beyond these five
        // keys.
        assertEquals(
            mapOf("api_key" to "key", "app_id" to "app", "sender_id" to "2", "project_id" to "p", "storage_bucket" to "ledger.appspot.com"),
            firebasePrefs().all,
        )
    }

    @Test
    fun cacheOptionsRejectsMissingValuesAndNonMaps() {
        val activity = launch().get()
        val blank = options + ("messagingSenderId" to " ")
        // A blank sender ID and a plain string argument both fail with the same error code, and
        // neither writes any key.
        assertEquals("error invalid_firebase_options", activity.dart("firebase-runtime", "cacheOptions", blank).value)
        assertEquals("error invalid_firebase_options", activity.dart("firebase-runtime", "cacheOptions", "key").value)
        assertTrue(firebasePrefs().all.isEmpty())
    }

    @Test
    fun clearOptionsRemovesEveryKey() {
        val activity = launch().get()
        activity.dart("firebase-runtime", "cacheOptions", options)
        assertEquals(true, activity.dart("firebase-runtime", "clearOptions").value)
        assertTrue(firebasePrefs().all.isEmpty())
    }

    @Test
    fun manifestLaunchesMainActivityWithItsResources() {
        val pm = app.packageManager
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val deepLink = Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE)
        // Both the launcher intent and a browsable deep link must resolve to MainActivity.
        for (intent in listOf(launcher, deepLink)) {
            assertEquals(MainActivity::class.java.name, pm.resolveActivity(intent, 0)!!.activityInfo.name)
        }
        assertTrue(app is FirmledgerApplication)
        assertEquals(R.mipmap.ic_launcher, app.applicationInfo.icon)
        // The theme is read from the package manager's entry for the launched activity's
        // component.
        assertEquals(R.style.LaunchTheme, pm.getActivityInfo(launch(link).get().componentName, 0).theme)
        // Each field of every generated R class must map back to a resource entry of the same
        // name, so a resource whose entry name differs from its field fails here.
        for (type in R::class.java.declaredClasses) {
            for (field in type.fields) {
                assertEquals(field.name, app.resources.getResourceEntryName(field.getInt(null)))
            }
        }
    }
}
