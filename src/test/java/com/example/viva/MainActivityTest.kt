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
    private val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("viva_prefs", Context.MODE_PRIVATE)

    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun MainActivity.visibility(id: Int) = findViewById<View>(id).visibility

    @After
    fun clearUpdateUrl() {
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
        assertTrue(activity.findViewById<RadioButton>(R.id.rbRoOverlay).isChecked)
    }

    @Test
    fun languageChosenOnTheOverlayTurnsTheTextsAndIsKept() {
        start().apply {
            findViewById<RadioButton>(R.id.rbEnOverlay).performClick()
            assertEquals("Enter activation code", text(R.id.tvWelcomeSubtitle))
            assertEquals("License Key / Code", findViewById<EditText>(R.id.etLicenseKeyOverlay).hint.toString())
            assertEquals("Version: 2.0.0", text(R.id.tvVersionOverlay))
        }
        start().apply {
            assertTrue(findViewById<RadioButton>(R.id.rbEnOverlay).isChecked)
            assertEquals("Enter activation code", text(R.id.tvWelcomeSubtitle))
        }
    }

    @Test
    fun updateCheckAtStartOffersANewVersionOnly() {
        var version = "2.0.0"
        val requests = AtomicInteger()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/viva_version.txt") { exchange ->
            requests.incrementAndGet()
            val body = version.toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        System.setProperty("viva.update.url", "http://127.0.0.1:${server.address.port}/viva_version.txt")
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
            assertNull(awaitDialog())
            assertEquals(1, requests.get())

            version = "2.1.0"
            val activity = start()
            val dialog = awaitDialog()
            assertNotNull(dialog)
            assertTrue(shadowOf(dialog).message.contains("2.1.0"))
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
