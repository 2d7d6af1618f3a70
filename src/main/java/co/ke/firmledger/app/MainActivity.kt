/*
 * Bridges the Flutter UI to Android over three method channels. One hands Dart the deep link that
 * launched the activity and pushes later links. One checks and requests notification permission.
 * One caches or clears the Firebase options that FirmledgerApplication reads on the next process
 * start. The permission request is asynchronous, so its channel results wait in pendingPermissions
 * until onRequestPermissionsResult answers them. A first-launch flag in a separate preferences file
 * means the automatic prompt asks at most once while that flag is stored.
 */
package co.ke.firmledger.app

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {
    /**
     * Kept so onNewIntent can push later links to Dart; while it is null, new links are not
     * forwarded.
     */
    private var links: MethodChannel? = null
    /**
     * Results of an in-flight POST_NOTIFICATIONS request, all answered and cleared in
     * onRequestPermissionsResult.
     */
    private val pendingPermissions = mutableListOf<MethodChannel.Result>()
    /**
     * Launch link handed out once by "initial" and then cleared, so a second call returns null.
     */
    private var initialLink: String? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        // Null when the activity was started without a URI.
        initialLink = intent?.dataString

        links = MethodChannel(messenger, LINK_CHANNEL).also { channel ->
            channel.setMethodCallHandler { call, result ->
                if (call.method == "initial") {
                    result.success(initialLink)
                    initialLink = null
                } else {
                    result.notImplemented()
                }
            }
        }

        MethodChannel(messenger, PERM_CHANNEL).setMethodCallHandler { call, result ->
            when (call.method) {
                "notifications" -> result.success(notificationsGranted())
                "requestNotifications" -> requestNotifications(result)
                "requestNotificationsOnFirstLaunch" -> requestNotificationsOnFirstLaunch(result)
                "openNotificationSettings" -> result.success(openNotificationSettings())
                else -> result.notImplemented()
            }
        }

        MethodChannel(messenger, FIREBASE_CHANNEL).setMethodCallHandler { call, result ->
            when (call.method) {
                "cacheOptions" -> cacheFirebaseOptions(call.arguments, result)
                "clearOptions" -> {
                    // Clears every key, including the bucket. The running Firebase app is
                    // untouched until the next start, when FirmledgerApplication finds empty keys
                    // and skips re-initialising.
                    getSharedPreferences(FirebaseRuntimeOptions.PREFS, MODE_PRIVATE).edit().clear().apply()
                    result.success(true)
                }
                else -> result.notImplemented()
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent current, so later reads of intent see this link and not the
        // launch one.
        setIntent(intent)
        intent.dataString?.let { uri -> links?.invokeMethod("link", uri) }
    }

    /**
     * True only when the runtime permission is held, or not required below Android 13, and
     * notifications are enabled for the app. For example, a granted permission with app
     * notifications switched off gives false.
     */
    private fun notificationsGranted(): Boolean =
        (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED) &&
            NotificationManagerCompat.from(this).areNotificationsEnabled()

    /**
     * If already granted, it records the flag and returns true. If the flag is set, it returns
     * false without prompting. Otherwise it sets the flag before asking, so a dismissed dialog is
     * not shown again through this path.
     */
    private fun requestNotificationsOnFirstLaunch(result: MethodChannel.Result) {
        val prefs = getSharedPreferences(PERMISSIONS_PREFS, MODE_PRIVATE)
        if (notificationsGranted()) {
            prefs.edit().putBoolean(NOTIFICATIONS_PROMPTED, true).apply()
            result.success(true)
            return
        }
        if (prefs.getBoolean(NOTIFICATIONS_PROMPTED, false)) {
            result.success(false)
            return
        }
        prefs.edit().putBoolean(NOTIFICATIONS_PROMPTED, true).apply()
        requestNotifications(result)
    }

    private fun requestNotifications(result: MethodChannel.Result) {
        // Only Android 13 and later, with the permission not yet held, shows the system dialog;
        // the answer comes later in onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            pendingPermissions += result
            // A call made while the dialog is up waits for the same answer.
            if (pendingPermissions.size > 1) return
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                REQ_NOTIFICATIONS,
            )
        } else {
            // The permission is held or not needed, but notifications may still be off for the
            // app; in that case settings open and false returns at once.
            val granted = notificationsGranted()
            if (!granted) openNotificationSettings()
            result.success(granted)
        }
    }

    /**
     * Prefers the per-app notification screen on Android 8 and later and falls back to app details
     * if nothing handles it. It returns false only if the fallback also throws.
     */
    private fun openNotificationSettings(): Boolean = try {
        val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
        } else {
            Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:$packageName"),
            )
        }
        try {
            startActivity(intent)
            true
        } catch (_: ActivityNotFoundException) {
            startActivity(
                Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:$packageName"),
                ),
            )
            true
        }
    } catch (_: Exception) {
        false
    }

    /**
     * Needs apiKey, appId, messagingSenderId and projectId to be non-blank after trimming, and a
     * non-map argument yields the same error. storageBucket is optional and is stored as an empty
     * string when absent, which FirmledgerApplication treats as unset.
     */
    private fun cacheFirebaseOptions(arguments: Any?, result: MethodChannel.Result) {
        val values = arguments as? Map<*, *>
        val apiKey = values?.get("apiKey")?.toString()?.trim().orEmpty()
        val appId = values?.get("appId")?.toString()?.trim().orEmpty()
        val senderId = values?.get("messagingSenderId")?.toString()?.trim().orEmpty()
        val projectId = values?.get("projectId")?.toString()?.trim().orEmpty()
        if (apiKey.isEmpty() || appId.isEmpty() || senderId.isEmpty() || projectId.isEmpty()) {
            result.error("invalid_firebase_options", "Required public Firebase options are missing.", null)
            return
        }
        getSharedPreferences(FirebaseRuntimeOptions.PREFS, MODE_PRIVATE).edit()
            .putString(FirebaseRuntimeOptions.API_KEY, apiKey)
            .putString(FirebaseRuntimeOptions.APP_ID, appId)
            .putString(FirebaseRuntimeOptions.SENDER_ID, senderId)
            .putString(FirebaseRuntimeOptions.PROJECT_ID, projectId)
            .putString(FirebaseRuntimeOptions.STORAGE_BUCKET, values?.get("storageBucket")?.toString()?.trim().orEmpty())
            .apply()
        // The stored values take effect only on the next process start, in
        // FirmledgerApplication.onCreate.
        result.success(true)
    }

    @Suppress("DEPRECATION")
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQ_NOTIFICATIONS) {
            // An empty grantResults, as on a cancelled request, yields false, and so does a
            // granted permission with app notifications disabled.
            val granted = grantResults.isNotEmpty() &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED && notificationsGranted()
            pendingPermissions.forEach { it.success(granted) }
            // Clearing the results stops a later callback from replying twice to the same Result.
            pendingPermissions.clear()
        }
    }

    companion object {
        private const val LINK_CHANNEL = "co.ke.firmledger.app/links"
        private const val PERM_CHANNEL = "co.ke.firmledger.app/permissions"
        private const val FIREBASE_CHANNEL = "co.ke.firmledger.app/firebase-runtime"
        private const val PERMISSIONS_PREFS = "firmledger_permissions"
        private const val NOTIFICATIONS_PROMPTED = "notifications_prompted_on_first_launch"
        /**
         * Tags the notification request so that onRequestPermissionsResult can tell it apart from
         * other requests.
         */
        private const val REQ_NOTIFICATIONS = 4401
    }
}
