/*
 * Starts the app under Robolectric from its manifest, launched by the deep link given as
 * -Dlink, and plays Dart's first calls. Left out of the default test run; see README.md.
 */
package co.ke.firmledger.app

import android.content.Intent
import android.net.Uri
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val uri = System.getProperty("link")?.let(Uri::parse)
        val activity = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, uri)).setup().get()
        println("links/initial -> ${activity.dart("links", "initial").value}")
        println("permissions/notifications -> ${activity.dart("permissions", "notifications").value}")
    }
}
