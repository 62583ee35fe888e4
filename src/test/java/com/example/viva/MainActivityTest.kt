/*
 * Drives the main activity through Robolectric and checks what a user without a licence sees: the
 * activation overlay, language switching, key entry, the support and branding links, the minimise
 * button, the login banner injected into the WebView, the five-second licence recheck and the
 * update prompt. All tests share the app's "viva_prefs" preferences. Within one test these persist
 * across `start()` calls, which lets a second activity read what the first stored. The update test
 * points the app at a local HTTP server through a system property, and the @After method clears
 * that property.
 */
package com.example.viva

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger

// Every test starts without a licence: no test makes or stores a key that passes the check.
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The getter fetches the preferences on each access, so the test seeds and reads the same file
     * the activity uses.
     */
    private val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("viva_prefs", Context.MODE_PRIVATE)

    /**
     * `setup()` takes the activity through create, start and resume. Each call builds a new
     * activity instance over the same preferences.
     */
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun MainActivity.visibility(id: Int) = findViewById<View>(id).visibility

    @After
    fun clearUpdateUrl() {
        // System properties outlive a single test in the JVM, so clearing this one keeps later
        // tests from aiming at a server that has stopped.
        System.clearProperty("viva.update.url")
    }

    @Test
    fun startsOnTheActivationScreenAndSendsTheWebViewToTheSite() {
        val activity = start()

        assertEquals(View.VISIBLE, activity.visibility(R.id.activationOverlay))
        assertEquals(View.GONE, activity.visibility(R.id.mainLayout))
        assertTrue(shadowOf(activity.webView).lastLoadedUrl.startsWith("https://www.vivastreet.co.uk/"))
        assertEquals("Introdu codul de activare", activity.text(R.id.tvWelcomeSubtitle))
        assertEquals("Versiunea: 2.0.0", activity.text(R.id.tvVersionOverlay))
        assertTrue(activity.findViewById<RadioButton>(R.id.rbRoOverlay).isChecked)
    }

    @Test
    fun languageChosenOnTheOverlayTurnsTheTextsAndIsKept() {
        start().apply {
            // The click alone must switch the overlay texts to English, with no restart.
            findViewById<RadioButton>(R.id.rbEnOverlay).performClick()
            assertEquals("Enter activation code", text(R.id.tvWelcomeSubtitle))
            assertEquals("License Key / Code", findViewById<EditText>(R.id.etLicenseKeyOverlay).hint.toString())
            assertEquals("Version: 2.0.0", text(R.id.tvVersionOverlay))
        }
        // A fresh activity has to read the language choice back from preferences to show English
        // again.
        start().apply {
            assertTrue(findViewById<RadioButton>(R.id.rbEnOverlay).isChecked)
            assertEquals("Enter activation code", text(R.id.tvWelcomeSubtitle))
        }
    }

    @Test
    fun activatingAKeyIgnoresShortOnesAndRefusesThoseThatFailTheCheck() {
        val activity = start()
        fun activate(key: String) {
            activity.findViewById<EditText>(R.id.etLicenseKeyOverlay).setText(key)
            activity.findViewById<Button>(R.id.btnActivateOverlay).performClick()
        }

        // A short key is dropped before any check: nothing is stored and no toast appears.
        activate("ACME-7")
        assertFalse(prefs.contains("license_key"))
        assertEquals(0, ShadowToast.shownToastCount())

        // This key is shaped like the others but carries the current time minus one day
        // (86,400,000 ms), written in base 36.
        val expired = "ACMEADS-L5-" + (System.currentTimeMillis() - 86_400_000L).toString(36)
        // Both keys are refused, yet each ends up under license_key, so the key is saved even when
        // the check fails.
        for (key in listOf("OTHERBRAND-L5-ZZZZZZZZ", expired)) {
            // The reset ensures the latest toast comes from this key and not from the one before.
            ShadowToast.reset()
            activate(key)
            assertEquals("Cheie invalidă!", ShadowToast.getTextOfLatestToast())
            assertEquals(View.VISIBLE, activity.visibility(R.id.activationOverlay))
            assertEquals(View.GONE, activity.visibility(R.id.mainLayout))
            assertEquals(key, prefs.getString("license_key", null))
        }
    }

    @Test
    fun whatsAppSupportOpensTheChatOrSaysWhenNothingCan() {
        val activity = start()
        val support = activity.findViewById<Button>(R.id.tvContactSupport)

        support.performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://api.whatsapp.com/send?phone=+15550100000", intent.dataString)

        // With checkActivities(true), startActivity throws when no activity can handle the intent,
        // which drives the app's error toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        support.performClick()
        assertEquals("WhatsApp error!", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun brandingOpensTheMakersSite() {
        val activity = start()
        activity.findViewById<TextView>(R.id.tvBrandingOverlay).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://acmeads.example/", intent.dataString)
    }

    @Test
    fun minimiseMovesTheTaskToTheBack() {
        val activity = start()
        activity.findViewById<Button>(R.id.btnMinimizeApp).performClick()
        assertTrue(shadowOf(activity).isTaskMovedToBack)
    }

    @Test
    fun finishedLoginPageGetsTheBannerAndIsAnnounced() {
        val activity = start()
        val url = "https://www.vivastreet.co.uk/user/login?authorize_refer=/user/account/ads"
        // Calling the client directly stands in for a real page load of the login address.
        shadowOf(activity.webView).webViewClient.onPageFinished(activity.webView, url)

        // lastEvaluatedJavascript holds the script last passed to evaluateJavascript.
        assertTrue(shadowOf(activity.webView).lastEvaluatedJavascript.contains("viva-robot-banner"))
        assertEquals("Autentificare detectată", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun startWithoutALicenceBringsBackTheOverlayEvenWithAdsSelected() {
        // commit() writes synchronously, so the saved ads are in place before the activity reads
        // them.
        prefs.edit().putString("ad_ids", "12345678,87654321").putString("selected_ids", "12345678").commit()
        val activity = start()

        // Even with an ad selected, Start without a licence only brings back the overlay: no START
        // is logged and isRunning stays false.
        activity.findViewById<Button>(R.id.btnStart).performClick()

        assertEquals(View.VISIBLE, activity.visibility(R.id.activationOverlay))
        assertFalse(activity.text(R.id.txtLogs).contains("START"))
        assertFalse(activity.isRunning)
    }

    @Test
    fun licenceIsCheckedAgainEveryFiveSeconds() {
        val activity = start()
        // Hiding the overlay by hand stands for an unlocked screen, which the periodic check must
        // undo.
        activity.findViewById<View>(R.id.activationOverlay).visibility = View.GONE
        // Splitting on STOP gives n+1 pieces for n occurrences, so one more STOP adds exactly one
        // piece.
        val stops = activity.text(R.id.txtLogs).split("STOP").size

        // idleFor moves the paused main looper's clock forward five seconds and runs every post
        // that falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))

        assertEquals(View.VISIBLE, activity.visibility(R.id.activationOverlay))
        assertEquals(stops + 1, activity.text(R.id.txtLogs).split("STOP").size)
    }

    @Test
    fun updateCheckAtStartOffersANewVersionOnly() {
        // The handler reads `version` on each request, so changing it between starts changes what
        // the app is told.
        var version = "2.0.0"
        val requests = AtomicInteger()
        // Port 0 lets the system pick a free port, which is read back when building the URL.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/viva_version.txt") { exchange ->
            requests.incrementAndGet()
            val body = version.toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        System.setProperty("viva.update.url", "http://127.0.0.1:${server.address.port}/viva_version.txt")
        // Polls for about three seconds and returns the first dialog seen, or null if none
        // appears.
        fun awaitDialog(): AlertDialog? {
            repeat(30) {
                shadowOf(Looper.getMainLooper()).idle()
                ShadowAlertDialog.getLatestAlertDialog()?.let { return it }
                Thread.sleep(100)
            }
            return null
        }
        try {
            start()
            // When the served version equals the app's own, there is no dialog and exactly one
            // request.
            assertNull(awaitDialog())
            assertEquals(1, requests.get())

            version = "2.1.0"
            val activity = start()
            val dialog = awaitDialog()
            assertNotNull(dialog)
            assertTrue(shadowOf(dialog).message.contains("2.1.0"))
            // Pressing the positive button has to start a view intent for the download link.
            dialog!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals("https://acmeads.example/sh29_xk02_v9/viva_latest.apk", intent.dataString)
        } finally {
            server.stop(0)
        }
    }
}
