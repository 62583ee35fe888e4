/*
 * Drives an embedded browser through a classifieds site's account pages to press the repost button
 * of each selected ad on a timer, behind a license key stored on the device. Settings load from
 * shared preferences into fields. Ad ids are scraped from the admin page into adIdsString and
 * shown as chips, and the chips the user checks fill selectedIds. Start loads the admin page, sets
 * pagination, walks selectedIds one at a time with JavaScript, gives failures a single retry pass,
 * and then waits out a countdown before starting again. Every step is posted on one main-thread
 * handler and checks isRunning first, so clearing that flag and the handler's queue stops the
 * chain.
 */
package com.example.viva

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.chip.ChipGroup

import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Single screen that holds the browser, log, timer, ad selector and activation overlay. All
 * automation state lives in its fields, and they are changed from main-thread callbacks.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Every JavaScript step runs through this view, so it must be bound in onCreate before
     * setupWebView runs.
     */
    lateinit var webView: WebView
    private lateinit var btnStart: Button
    private lateinit var btnSettings: Button
    private lateinit var btnRefresh: Button
    private lateinit var btnCopyLogs: Button
    private lateinit var txtLogs: TextView
    private lateinit var txtTimer: TextView
    private lateinit var logScrollView: ScrollView
    /**
     * Rebuilt from scratch by updateIdCheckboxes each time the id list or the selection changes.
     */
    private lateinit var idCheckboxContainer: ChipGroup
    private lateinit var idSelectorScroll: View
    private lateinit var idSelectorLabel: View
    private lateinit var txtSelectionCount: TextView
    /**
     * Shown whenever checkLicenseStatus finds the key invalid; mainLayout is hidden at the same
     * time.
     */
    private lateinit var activationOverlay: View
    private lateinit var etLicenseKeyOverlay: EditText
    private lateinit var btnActivateOverlay: Button
    private lateinit var rgLangOverlay: RadioGroup
    private lateinit var rbRoOverlay: RadioButton
    private lateinit var rbEnOverlay: RadioButton
    private lateinit var tvWelcomeTitle: TextView
    private lateinit var tvWelcomeSubtitle: TextView
    private lateinit var tvBrandingOverlay: TextView
    private lateinit var tvVersionOverlay: TextView
    private lateinit var tvContactSupport: Button

    /**
     * Each delayed step checks this before acting, so setting it false stops any chain that is
     * already queued.
     */
    var isRunning = false
    /**
     * Length of the pause between cycles; startCountdown adds 20 seconds to it.
     */
    private var intervalMinutes = 15
    /**
     * Comma-joined union of every id ever scraped, persisted under "ad_ids". extractAdIds only
     * adds to it.
     */
    private var adIdsString = ""
    /**
     * Ids the user picked, persisted under "selected_ids". The chip listener caps it at
     * licenseMaxAds, and the order of toList() here is the order in which ads are reposted.
     */
    private var selectedIds = mutableSetOf<String>()
    /**
     * Chip selection limit, worked out again from the key in loadSettings; 2 whenever no number
     * can be parsed.
     */
    private var licenseMaxAds = 2
    /**
     * Epoch milliseconds when the current key was entered; the seven-day fallback expiry counts
     * from here.
     */
    private var activationDate: Long = 0
    private var licenseKey: String = ""
    private var currentLang = "ro"
    /**
     * Single queue for every timer in the class, including the license poll; stopAutomation
     * empties all of it.
     */
    val handler = Handler(Looper.getMainLooper())
    /**
     * Seconds left in the pause between cycles, decremented by 3 each tick.
     */
    private var countdownValue = 0
    /**
     * Repost entries with the newest first, at most 10. While the countdown runs, they rotate in
     * the timer label.
     */
    private val successfulReposts = mutableListOf<String>()
    /**
     * Position in successfulReposts that tick shows next.
     */
    private var rotationIndex = 0
    /**
     * Compared as a plain string with the text fetched by checkForUpdates.
     */
    private val APP_VERSION = "2.0.0"     
    
    // Fișierul cu ultima versiune și APK-ul de descărcat
    private val UPDATE_URL = System.getProperty("viva.update.url") ?: "https://acmeads.example/sh29_xk02_v9/viva_version.txt"
    /**
     * Opened in an external viewer when the user accepts the update dialog.
     */
    private val APK_DOWNLOAD_URL = "https://acmeads.example/sh29_xk02_v9/viva_latest.apk"
    /**
     * Ids that had no clickable button during the current pass, gathered for the one retry pass.
     */
    private val retryIds = mutableListOf<String>()
    /**
     * True once the retry pass has started, so a second round of failures goes straight to the
     * countdown.
     */
    private var isRetryPass = false
    private val CONTACT_PHONE = "+15550100000"

    /**
     * Starting page of the browser; onPageFinished shows a toast on any URL containing "login".
     */
    private val URL_LOGIN = "https://www.vivastreet.co.uk/user/login?authorize_refer=/user/account/ads"
    /**
     * Admin list page. Loading it while running triggers id extraction, and it is also where
     * reposting happens.
     */
    private val URL_ADMIN = "https://www.vivastreet.co.uk/account_classifieds.php"

    /**
     * The timestamp is taken on the calling thread and the append happens on the UI thread.
     * Scrolling is posted so it runs after the new line is laid out.
     */
    fun addLog(message: String) {
        val time = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(java.util.Date())
        runOnUiThread {
            txtLogs.append("[$time] $message\n")
            logScrollView.post { logScrollView.fullScroll(View.FOCUS_DOWN) }
        }
    }

    /**
     * Scrapes 8 to 10 digit ids from labelled text and from links containing "/id/". It merges
     * them into adIdsString, saves, and redraws the chips only when the set actually grew.
     */
    fun extractAdIds() {
        val js = """(function() {
    var ids = [];
    var bodyText = document.body.innerText;
    var regex = /(?:Ad ID|ID|Număr anunț)[:\s]*(\d{8,10})/gi;
    var match;
    while ((match = regex.exec(bodyText)) !== null) { ids.push(match[1]); }
    var links = document.getElementsByTagName('a');
    for (var i = 0; i < links.length; i++) {
        var m = links[i].href.match(/\/id\/(\d{8,10})/);
        if(m) ids.push(m[1]);
    }
    return Array.from(new Set(ids)).join(',');
})()"""
        // evaluateJavascript hands back the JSON encoding of the returned string, so quotes are
        // stripped, leaving for example 12345678,87654321; no value arrives as "null".
        webView.evaluateJavascript(js) { result ->
            val cleanResult = result?.replace("\"", "") ?: ""
            if (cleanResult.isNotEmpty() && cleanResult != "null") {
                // Drops fragments shorter than 8 characters, including the single empty item that
                // splitting an empty string produces.
                val rawIds = cleanResult.split(",").filter { it.length >= 8 }
                if (rawIds.isNotEmpty()) {
                    // Existing "A,B" merged with scraped B and C gives "A,B,C". A new string is
                    // saved only when it differs from the old one.
                    val currentSet = adIdsString.split(",").filter { it.isNotEmpty() }.toMutableSet()
                    currentSet.addAll(rawIds)
                    val finalIds = currentSet.joinToString(",")
                    if (finalIds != adIdsString) {
                        adIdsString = finalIds
                        saveSettings()
                        runOnUiThread { updateIdCheckboxes() } 
                    }
                }
            } else {
                // The chips are redrawn even when nothing was found, so stored ids still appear.
                runOnUiThread { updateIdCheckboxes() }
            }
        }
    }

    /**
     * Enables JavaScript, storage and cookies, sets a fixed mobile user agent, and installs the
     * page-finished hook that drives banner injection, the license check and id extraction before
     * the login page opens.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        val cookieManager = android.webkit.CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        cookieManager.setAcceptThirdPartyCookies(webView, true)

        val webSettings = webView.settings
        webSettings.javaScriptEnabled = true
        webSettings.domStorageEnabled = true
        webSettings.databaseEnabled = true
        webSettings.cacheMode = android.webkit.WebSettings.LOAD_DEFAULT
        // Every request carries this fixed mobile Chrome user-agent string instead of the WebView
        // default.
        webSettings.userAgentString = "Mozilla/5.0 (Linux; Android 10; K) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36"

        webView.webViewClient = object : WebViewClient() {
            // Runs after every page load: it injects the banner, checks the license again, and
            // then branches on the URL.
            override fun onPageFinished(view: WebView?, url: String?) {
                injectLoginBanner()
                // Verificăm licența la fiecare schimbare de pagină
                checkLicenseStatus()
                
                // Ids are scraped only while automation runs, so an idle visit to the admin page
                // changes nothing.
                if (url?.contains("account_classifieds.php") == true) {
                    if (isRunning) {
                        Toast.makeText(this@MainActivity, localize("Administrare detectată", "Admin panel detected"), Toast.LENGTH_SHORT).show()
                        extractAdIds()
                    }
                } else if (url?.contains("login") == true) {
                    Toast.makeText(this@MainActivity, localize("Autentificare detectată", "Login portal detected"), Toast.LENGTH_SHORT).show()
                }
            }
        }
        // The session starts on the login page; cookies accepted above keep the login for later
        // admin loads.
        webView.loadUrl(URL_LOGIN)
    }
    
    /**
     * A key must be non-empty and carry the fixed prefix. With three or more dash-separated parts,
     * the third is the expiry; otherwise expiry is seven days after activationDate.
     */
    private fun isLicenseValid(): Boolean {
        if (licenseKey.isEmpty() || !licenseKey.startsWith("ACMEADS-")) return false
        
        // Metoda 1: Verificare Timestamp inclus în cheie
        val parts = licenseKey.split("-")
        if (parts.size >= 3) {
            try {
                // The segment is read in base 36 as epoch milliseconds, so a segment of "10" would
                // mean 36 ms and count as long expired. Any parse failure makes the key invalid.
                val expiryTimestamp = parts[2].toLong(36) // Decodăm timestamp-ul
                return System.currentTimeMillis() < expiryTimestamp
            } catch (e: Exception) {
                return false // Cheie corupta
            }
        }

        // Metoda 2: Fallback (7 zile de la activare)
        val expiryTime = activationDate + (7L * 24 * 60 * 60 * 1000)
        // Keys with fewer than three parts get 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms. If
        // activationDate is 0, that window ended in 1970, so the key is invalid.
        return System.currentTimeMillis() < expiryTime
    }

    /**
     * Computes the same expiry as isLicenseValid for display, but on a parse failure it shows the
     * seven-day date instead of failing.
     */
    private fun getExpiryDateFormatted(): String {
        if (licenseKey.isEmpty()) return "--/--/--"
        
        val expiryTime: Long
        val parts = licenseKey.split("-")
        
        if (parts.size >= 3) {
            expiryTime = try { parts[2].toLong(36) } catch (e: Exception) { activationDate + (7L * 24 * 60 * 60 * 1000) }
        } else {
            expiryTime = activationDate + (7L * 24 * 60 * 60 * 1000)
        }
        
        // Formatted in the device's locale and time zone, e.g. 05/03/2025 14:30.
        val sdf = java.text.SimpleDateFormat("dd/MM/yyyy HH:mm", java.util.Locale.getDefault())
        return sdf.format(java.util.Date(expiryTime))
    }

    /**
     * Called from onCreate, from every page load and from the five-second poll. An invalid key
     * stops automation, shows the overlay and hides the main layout.
     */
    private fun checkLicenseStatus() {
        runOnUiThread {
            if (!isLicenseValid()) {
                stopAutomation()
                showActivationOverlay()
                findViewById<View>(R.id.mainLayout)?.visibility = View.GONE
            } else {
                activationOverlay.visibility = View.GONE
                findViewById<View>(R.id.mainLayout)?.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Also refreshes the overlay texts so they follow the current language.
     */
    private fun showActivationOverlay() {
        runOnUiThread {
            activationOverlay.visibility = View.VISIBLE
            updateUIStrings() 
        }
    }

    /**
     * Reads every persisted field, then works out licenseMaxAds from the digits after the first
     * "L" in the key, up to the next dash.
     */
    private fun loadSettings() {
        val prefs = getSharedPreferences("viva_prefs", Context.MODE_PRIVATE)
        adIdsString = prefs.getString("ad_ids", "") ?: ""
        selectedIds = (prefs.getString("selected_ids", "") ?: "").split(",").filter { it.isNotEmpty() }.toMutableSet()
        intervalMinutes = prefs.getInt("interval", 15)
        licenseKey = prefs.getString("license_key", "") ?: ""
        activationDate = prefs.getLong("activation_date", 0)
        currentLang = prefs.getString("lang", "ro") ?: "ro"
        
        if (licenseKey.contains("L")) {
            // A key whose first L is followed by "5-" yields 5; "abc" or an empty part falls back
            // to 2.
            val numberPart = licenseKey.substringAfter("L").substringBefore("-")
            licenseMaxAds = numberPart.toIntOrNull() ?: 2
        } else {
            licenseMaxAds = 2
        }
        // This touches views, so every view must be bound before the first call.
        updateUIStrings()
    }

    /**
     * Writes every persisted field each time. apply() stores asynchronously, so a following
     * loadSettings still reads the values just put.
     */
    private fun saveSettings() {
        val prefs = getSharedPreferences("viva_prefs", Context.MODE_PRIVATE).edit()
        prefs.putString("ad_ids", adIdsString)
        prefs.putString("selected_ids", selectedIds.joinToString(","))
        prefs.putInt("interval", intervalMinutes)
        prefs.putString("license_key", licenseKey)
        prefs.putLong("activation_date", activationDate)
        prefs.putString("lang", currentLang)
        prefs.apply()
    }

    /**
     * Binds views, restores settings, opens the login page, wires the buttons, then starts the
     * license poll and a background update check.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Light status bar background with dark icons to match it.
        window.statusBarColor = android.graphics.Color.parseColor("#F5F5F5")
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        setContentView(R.layout.activity_main)
        // Keeps the display on while this activity is in front.
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        webView = findViewById(R.id.webView)
        btnStart = findViewById(R.id.btnStart)
        btnSettings = findViewById(R.id.btnSettings)
        btnRefresh = findViewById(R.id.btnRefresh)
        btnCopyLogs = findViewById(R.id.btnCopyLogs)
        txtLogs = findViewById(R.id.txtLogs)
        txtTimer = findViewById(R.id.txtTimer)
        logScrollView = findViewById(R.id.logScrollView)
        idCheckboxContainer = findViewById(R.id.idCheckboxContainer)
        idSelectorScroll = findViewById(R.id.idSelectorScroll)
        idSelectorLabel = findViewById(R.id.idSelectorLabel)
        txtSelectionCount = findViewById(R.id.txtSelectionCount)
        activationOverlay = findViewById(R.id.activationOverlay)
        etLicenseKeyOverlay = findViewById(R.id.etLicenseKeyOverlay)
        btnActivateOverlay = findViewById(R.id.btnActivateOverlay)
        rgLangOverlay = findViewById(R.id.rgLangOverlay)
        rbRoOverlay = findViewById(R.id.rbRoOverlay)
        rbEnOverlay = findViewById(R.id.rbEnOverlay)
        tvWelcomeTitle = findViewById(R.id.tvWelcomeTitle)
        tvWelcomeSubtitle = findViewById(R.id.tvWelcomeSubtitle)
        tvBrandingOverlay = findViewById(R.id.tvBrandingOverlay)
        tvVersionOverlay = findViewById(R.id.tvVersionOverlay)
        tvContactSupport = findViewById(R.id.tvContactSupport)

        // Must come after view binding because it calls updateUIStrings; setupWebView follows so
        // the first page load sees the loaded key.
        loadSettings()
        setupWebView()

        // An invalid key reopens the overlay instead of toggling, so automation can't start
        // without a valid license.
        btnStart.setOnClickListener {
                 if (!isLicenseValid()) { showActivationOverlay(); return@setOnClickListener }
                 if (isRunning) {
            stopAutomation()
                 } else {
            startAutomation()
        }
    }
        btnSettings.setOnClickListener { showSettingsDialog() }
        btnRefresh.setOnClickListener { webView.reload(); addLog(localize("Refresh pagină...", "Refreshing page...")); }
        btnCopyLogs.setOnClickListener { copyLogsToClipboard() }
        tvContactSupport.setOnClickListener { 
            try {
                // Opens a messaging deep link to the support number; if no app can handle it, a
                // toast is shown instead.
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://api.whatsapp.com/send?phone=$CONTACT_PHONE")))
            } catch (e: Exception) { Toast.makeText(this, "WhatsApp error!", Toast.LENGTH_SHORT).show() }
        }
        // A language change on the overlay is persisted and applied to all labels at once.
        rgLangOverlay.setOnCheckedChangeListener { _, checkedId ->
            currentLang = if (checkedId == R.id.rbRoOverlay) "ro" else "en"
            saveSettings()
            updateUIStrings()
        }
        // Finishes every activity of the task and then ends the process.
        findViewById<Button>(R.id.btnCloseApp).setOnClickListener {
            finishAffinity(); System.exit(0)
        }
        // Sends the task to the background without finishing it, so the handler keeps its pending
        // timers.
        findViewById<Button>(R.id.btnMinimizeApp).setOnClickListener {
            moveTaskToBack(true)
        }

        // Accepts input of 8 or more characters and stamps activationDate now, so a key without an
        // expiry segment gets seven days from this moment. On success, loadSettings recomputes
        // licenseMaxAds.
        btnActivateOverlay.setOnClickListener {
                val input = etLicenseKeyOverlay.text.toString().trim()
                if (input.length >= 8) { 
                    licenseKey = input
            activationDate = System.currentTimeMillis()
            saveSettings()
            if (isLicenseValid()) {
                activationOverlay.visibility = View.GONE
                        findViewById<View>(R.id.mainLayout)?.visibility = View.VISIBLE
                        addLog(localize("Licență activată!", "License activated!"))                    
                        loadSettings() // Reîncărcăm setările pentru a actualiza limita de anunțuri
            } else {
                        Toast.makeText(this, localize("Cheie invalidă!", "Invalid key!"), Toast.LENGTH_SHORT).show()
                    }
                }
            }

        // Decides right away whether the overlay or the main layout is shown.
        checkLicenseStatus()
        updateUIStrings()
        
        // Verificăm update-uri la start
        checkForUpdates()
        // Verificăm licența la fiecare 5 secunde
        handler.postDelayed(object : Runnable {
            // Posts itself again every 5 seconds. It shares the handler, so stopAutomation's
            // removeCallbacksAndMessages cancels this poll too.
            override fun run() {
                checkLicenseStatus()
                handler.postDelayed(this, 5000L)
            }
        }, 5000L)
    }

    /**
     * Copies the whole log text to the clipboard as plain text labelled "viva_logs".
     */
    private fun copyLogsToClipboard() {
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("viva_logs", txtLogs.text.toString())
        clipboard.setPrimaryClip(clip)
        Toast.makeText(this, localize("Copiat!", "Copied!"), Toast.LENGTH_SHORT).show()
    }

    /**
     * Loads the admin page and waits a fixed 8 seconds for it before trying to set pagination.
     * Nothing happens if automation was stopped in the meantime.
     */
    private fun ensurePagination100(onComplete: () -> Unit) {
        if (!isRunning) return
        addLog(localize("Navigăm la Admin + Setăm Paginare 100...", "Navigating to Admin + Setting Pagination 100..."))
        webView.loadUrl(URL_ADMIN)
        handler.postDelayed({ if (isRunning) applyPagination(onComplete) }, 8000)
        }

    /**
     * Reads the label of the first combobox button. If it already reads "100", onComplete runs at
     * once; otherwise the control is focused and Enter is sent to it.
     */
    private fun applyPagination(onComplete: () -> Unit) {
        if (!isRunning) return
        val js = """(function() {
    var b = document.querySelector('button[role="combobox"]');
    return b ? b.innerText.trim() : "";
})()"""
        // The result is JSON-quoted like every evaluateJavascript result, so quotes are removed
        // before the comparison.
        webView.evaluateJavascript(js) { value ->
            val current = value?.replace("\"", "") ?: ""
            if (current == "100") {
                addLog(localize("Deja pe 100. Continuăm...", "Already on 100. Continuing..."))
                onComplete()
        } else {
                addLog(localize("Activez 100 afișări...", "Activating 100 views..."))
                val selectScript = """(function() {
    window.scrollTo(0, document.body.scrollHeight);
    var b = document.querySelector('button[role="combobox"]');
    if (b) { b.focus(); b.scrollIntoView({behavior: "smooth", block: "center"}); }
})()"""
                // Scrolls to the bottom and centres and focuses the control, so the key events
                // below go to it.
                webView.evaluateJavascript(selectScript, null)
                // Waits 800 ms, sends Enter down and up to the focused WebView, then waits another
                // 800 ms before continuing: 1.6 seconds in total. The resulting value is not read
                // back.
                handler.postDelayed({ if (isRunning) runOnUiThread { 
                    webView.requestFocus(); webView.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)); webView.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
                    handler.postDelayed({ handler.post { if (isRunning) onComplete() } }, 800)
                } }, 800)
            }
        }
    }

    /**
     * Also reached from tick when a pause ends, so every cycle starts with a fresh admin load and
     * pagination. An empty selection logs an error and leaves the flag false.
     */
    private fun startAutomation() {
        if (selectedIds.isEmpty()) { addLog(localize("Eroare: Selectează anunțuri!", "Error: Select ads!")); return }
        isRunning = true; updateUIStrings(); addLog(localize("START: Procesare listă...", "START: Processing list..."))
        txtTimer.text = localize("Procesare...", "Processing...")
        ensurePagination100 { runCycle() } 
    }

    /**
     * Clears the flag, drops every pending handler callback, including the license poll, and
     * reloads the admin page.
     */
    private fun stopAutomation() {
        isRunning = false; updateUIStrings(); addLog(localize("STOP: Automatizare oprită.", "STOP: Automation stopped."))
        handler.removeCallbacksAndMessages(null); webView.loadUrl(URL_ADMIN)
    }
/**
 * Starts the pause with interval minutes plus 20 seconds: the default of 15 gives 920 seconds. An
 * interval of 0 still waits 20 seconds.
 */
private fun startCountdown() {
        addLog(localize("Ciclu complet. Pauză: ${intervalMinutes}m 20s.", "Cycle complete. Pause: ${intervalMinutes}m 20s."))
        countdownValue = (intervalMinutes * 60) + 20
        tick()
    }

    /**
     * Updates the timer label, subtracts 3 and schedules itself in 3 seconds. When the count
     * reaches 0 or below, it restarts the whole cycle.
     */
    private fun tick() {
        if (!isRunning) return
        if (countdownValue <= 0) { addLog(localize("Pauză terminată. Repornesc...", "Pause finished. Restarting...")); startAutomation(); return }
        val minutes = countdownValue / 60
        val seconds = countdownValue % 60
        if (successfulReposts.isNotEmpty()) {
            // With three entries, the index goes 1, 2, 0, 1 on successive ticks; the entries
            // replace the clock text whenever any exist.
            rotationIndex = (rotationIndex + 1) % successfulReposts.size
            txtTimer.text = successfulReposts[rotationIndex]
        } else {
            // 920 seconds shows as "15:20"; the next tick shows 917 as "15:17".
            txtTimer.text = localize("Așteptare: ", "Waiting: ") + String.format("%02d:%02d", minutes, seconds)
        }
        countdownValue -= 3
        handler.postDelayed({ tick() }, 3000)
    }

    /**
     * Any language code other than "ro" gets the English text.
     */
    private fun localize(ro: String, en: String) = if (currentLang == "ro") ro else en

    /**
     * Handles one id per call and schedules the next through the handler, so each step runs after
     * the previous page actions have had time to settle.
     */
    private fun processAdsSequentially(ids: List<String>, index: Int) {
        if (!isRunning) return
        
        // At the end of the list, deferred ids get a single retry pass after a minute; after that
        // pass, or when none were deferred, the pause begins.
        if (index >= ids.size) {
            if (retryIds.isNotEmpty() && !isRetryPass) {
                isRetryPass = true
                // Copies the list before clearing it, because the retry pass adds to retryIds
                // again.
                val idsToRetry = retryIds.toList()
                retryIds.clear()
                addLog(localize("Reîncerc ID-urile amânate în 1 min...", "Retrying deferred IDs in 1 min..."))
                txtTimer.text = localize("Reîncercare amânate...", "Retrying deferred...")
                // Waits one minute so buttons that were disabled have time to become active.
                handler.postDelayed({ if (isRunning) processAdsSequentially(idsToRetry, 0) }, 60000)
            } else {
                startCountdown()
            }
            return
        }
        
        // The id goes into the script as a single-quoted string literal. The script walks up from
        // each repost button until it finds a container whose text holds the id.
        val id = ids[index]
        // Căutăm butonul de repost care este deja VIZIBIL pentru acest ID
        val js = """
            (function(id) {
                var buttons = document.querySelectorAll('button');
                for (var i = 0; i < buttons.length; i++) {
                    var btn = buttons[i];
                    // Căutăm butonul cu iconița de repost
                    if (btn.innerHTML.includes('arrow-u-left-top') || btn.className.includes('arrow-u-left-top')) {
                        // Verificăm dacă ID-ul este în același container cu butonul
                        var container = btn.closest('div.border-tertiary-50') || btn.parentElement;
                        while(container && !container.innerText.includes(id) && container !== document.body) {
                            container = container.parentElement;
                        }
                        
                        if (container && container.innerText.includes(id)) {
                            if (btn.disabled) return 'BUTON_INACTIV (Gri)';
                            btn.scrollIntoView({behavior: 'smooth', block: 'center'});
                            btn.click();
                            return 'BUTON_GĂSIT_OK';
                        }
                    }
                }
                return 'BUTON_NEGĂSIT_PENTRU_ID';
            })('$id')
        """.trimIndent()
        
        // The script returns one of three status strings; anything other than the two known ones
        // is treated as "not found".
        webView.evaluateJavascript(js) { res ->
            val cleanRes = res?.replace("\"", "") ?: ""
            if (cleanRes == "BUTON_GĂSIT_OK") {
                // The entry carries the minute, so an id reposted twice in the same minute is
                // listed once.
                val now = SimpleDateFormat("HH:mm", Locale.getDefault()).format(java.util.Date())
                val entry = "ID $id - OK ($now)"
                addLog(localize("ID $id: Repostat ✅", "ID $id: Reposted ✅"))
                if (!successfulReposts.contains(entry)) {
                    successfulReposts.add(0, entry)
                    // Inserting at the front and removing index 10 keeps the ten newest entries.
                    if (successfulReposts.size > 10) successfulReposts.removeAt(10)
                }
                // Waits 7 seconds after a click, probably so the page can respond; ids that were
                // skipped move on after 2 seconds.
                handler.postDelayed({ if (isRunning) processAdsSequentially(ids, index + 1) }, 7000)
            } else if (cleanRes == "BUTON_INACTIV (Gri)") {
                addLog(localize("ID $id: Inactiv ⏳. Amânat pt. reîncercare.", "ID $id: Inactive ⏳. Deferred for retry."))
                retryIds.add(id)
                handler.postDelayed({ if (isRunning) processAdsSequentially(ids, index + 1) }, 2000)
            } else {
                addLog(localize("ID $id: Buton nevizibil ⚠️. Amânat pt. reîncercare.", "ID $id: Button not visible ⚠️. Deferred for retry."))
                retryIds.add(id)
                handler.postDelayed({ if (isRunning) processAdsSequentially(ids, index + 1) }, 2000)
            }
        }
    }


    /**
     * Resets retry state before every cycle so ids deferred in one cycle don't carry into the
     * next.
     */
    private fun runCycle() {
        if (!isRunning) return; retryIds.clear(); isRetryPass = false; processAdsSequentially(selectedIds.toList(), 0)
    }

    /**
     * Recreates one checkable chip for each stored id, sorted as strings, with colours showing
     * selection. The selection count label is refreshed at the end.
     */
    private fun updateIdCheckboxes() {
        runOnUiThread {
            val ids = adIdsString.split(",").filter { it.isNotEmpty() }.toSet().toList().sorted()
            if (ids.isNotEmpty()) {
                idSelectorLabel.visibility = View.VISIBLE
                idCheckboxContainer.removeAllViews()
                ids.forEach { id ->
                    val isChecked = selectedIds.contains(id)
                    val chip = com.google.android.material.chip.Chip(this).apply {
                        text = id; isCheckable = true; this.isChecked = isChecked
                        // Chips are disabled while automation runs, so the list being processed
                        // can't change mid-cycle.
                        isEnabled = !isRunning
                        val bgColor = if (isChecked) "#E8F0FE" else "#FFFFFF"
                        val strokeColor = if (isChecked) "#1A73E8" else "#CCCCCC"
                        chipBackgroundColor = android.content.res.ColorStateList.valueOf(android.graphics.Color.parseColor(bgColor))
                        chipStrokeColor = android.content.res.ColorStateList.valueOf(android.graphics.Color.parseColor(strokeColor))
                        chipStrokeWidth = 3f
                        setTextColor(if (isChecked) android.graphics.Color.parseColor("#1A73E8") else android.graphics.Color.BLACK)
                        setOnCheckedChangeListener { _, checked ->
                            if (checked) {
                                // At the limit, unchecking the chip calls this listener again with
                                // false, which removes an id that was never added.
                                if (selectedIds.size < licenseMaxAds) selectedIds.add(id)
                                else { this.isChecked = false; Toast.makeText(context, localize("Maxim $licenseMaxAds!", "Max $licenseMaxAds!"), Toast.LENGTH_SHORT).show() }
                            } else selectedIds.remove(id)
                            // A full rebuild refreshes the colours and the count after every
                            // toggle.
                            updateIdCheckboxes()
                            saveSettings()
                        }
                    }
                    idCheckboxContainer.addView(chip)
                }
                // Shown as selected over limit, e.g. "2 / 2".
                txtSelectionCount.text = "${selectedIds.size} / $licenseMaxAds"
            } else idSelectorLabel.visibility = View.GONE
        }
    }

    /**
     * Adds a branding bar at the top of the page; checking for its element id keeps repeated
     * page-finished calls from adding a second bar.
     */
    fun injectLoginBanner() {
        val js = """(function() {
    if(document.getElementById('viva-robot-banner')) return;
    var div = document.createElement('div');
    div.id = 'viva-robot-banner';
    div.style = "background: linear-gradient(to right, #2E7D32, #4CAF50); color:white; padding:12px; text-align:center; font-weight:bold; font-family:sans-serif; border-bottom:3px solid #1B5E20; box-shadow: 0 2px 5px rgba(0,0,0,0.2);";
    div.innerHTML = 'VIVA MULTI REPOST AUTO <br> <small>by <a href="https://acmeads.example" style="color:#FFEB3B; text-decoration:none; border-bottom:1px dashed #FFEB3B;">acmeads.example</a></small>';
    document.body.prepend(div);
})()"""
        webView.evaluateJavascript(js, null)
    }

    /**
     * Sets every label in the current language and syncs the overlay radio group. It runs on the
     * UI thread and may be called from any thread.
     */
    private fun updateUIStrings() {
        runOnUiThread {
            btnSettings.text = localize("SETĂRI", "SETTINGS")
        // Shows STOP while running and START otherwise, the same in both languages.
        btnStart.text = localize(if(isRunning) "STOP" else "START", if(isRunning) "STOP" else "START")
            btnRefresh.text = localize("REFRESH", "REFRESH")
            btnCopyLogs.text = localize("LOGS", "LOGS")
            findViewById<TextView>(R.id.idSelectorLabelText)?.text = localize("Selectează anunțuri:", "Select ads:")
            // The ready text is shown only when idle with no repost history, so entries shown by
            // tick stay visible after a stop.
            if (!isRunning && successfulReposts.isEmpty()) txtTimer.text = localize("Sistem Pregătit", "System Ready")
                        
            tvWelcomeTitle.text = "VIVA MULTI REPOST"
            tvWelcomeSubtitle.text = localize("Introdu codul de activare", "Enter activation code")
            etLicenseKeyOverlay.hint = localize("Cod Licență / Key", "License Key / Code")
            btnActivateOverlay.text = localize("ACTIVATE / ACTIVARE", "ACTIVATE / ACTIVARE")
            tvBrandingOverlay.text = "acmeads.example"
            tvBrandingOverlay.setTextColor(android.graphics.Color.BLUE)
            tvBrandingOverlay.paintFlags = tvBrandingOverlay.paintFlags or android.graphics.Paint.UNDERLINE_TEXT_FLAG
            // Replaces the click listener on every call, so repeated calls never stack listeners.
            tvBrandingOverlay.setOnClickListener { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://acmeads.example/"))) }
            tvVersionOverlay.text = localize("Versiunea: ", "Version: ") + APP_VERSION
            tvContactSupport.text = localize("CONTACT WHATSAPP", "WHATSAPP SUPPORT")
            rgLangOverlay.check(if (currentLang == "ro") R.id.rbRoOverlay else R.id.rbEnOverlay)
            // Adăugăm iconița de WhatsApp dinamic
            val wIcon = androidx.core.content.res.ResourcesCompat.getDrawable(resources, R.drawable.ic_whatsapp, null)
            // 24 dp converted to pixels: at density 2.0, the icon is 48 × 48 px.
            wIcon?.let {
                val size = (24 * resources.displayMetrics.density).toInt()
                it.setBounds(0, 0, size, size)
                tvContactSupport.setCompoundDrawables(it, null, null, null)
                tvContactSupport.compoundDrawablePadding = 20
            }
        }
    }

    /**
     * Builds the dialog in code from the current fields. Nothing changes until the positive button
     * is pressed.
     */
    private fun showSettingsDialog() {
        val builder = AlertDialog.Builder(this)
        val layout = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(50, 40, 50, 40); setBackgroundColor(android.graphics.Color.parseColor("#F5F5F5")) }

        val headerText = TextView(this).apply {
            text = "ACMEADS SYSTEM"
            setTextColor(android.graphics.Color.parseColor("#D32F2F"))
            textSize = 22f
            setTypeface(null, android.graphics.Typeface.BOLD)
            gravity = android.view.Gravity.CENTER
            setPadding(0, 0, 0, 30)
        }
        layout.addView(headerText)

        // WhatsApp Button in Dialog
        val btnWhatsApp = Button(this).apply {
            text = "WhatsApp Support"
            setBackgroundColor(android.graphics.Color.parseColor("#25D366"))
            setTextColor(android.graphics.Color.WHITE)
            // Adăugăm iconița dacă există
            val icon = androidx.core.content.res.ResourcesCompat.getDrawable(resources, R.drawable.ic_whatsapp, null)
            if (icon != null) {
                val size = (24 * resources.displayMetrics.density).toInt()
                icon.setBounds(0, 0, size, size)
                setCompoundDrawables(icon, null, null, null)
                compoundDrawablePadding = 20
            }
            setPadding(40, 0, 40, 0)
            setOnClickListener { 
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://api.whatsapp.com/send?phone=$CONTACT_PHONE")))
                } catch (e: Exception) { Toast.makeText(context, "WhatsApp error!", Toast.LENGTH_SHORT).show() }
            }
        }
        layout.addView(btnWhatsApp)

        layout.addView(View(this).apply { layoutParams = LinearLayout.LayoutParams(1, 20) })

        val btnUpdate = Button(this).apply {
            text = localize("Verifică Update", "Check for Update")
            setBackgroundColor(android.graphics.Color.parseColor("#1A73E8"))
            setTextColor(android.graphics.Color.WHITE)
            setPadding(40, 0, 40, 0)
            setOnClickListener { checkForUpdates(true) }
        }
        layout.addView(btnUpdate)

        val versionLabel = TextView(this).apply {
            text = localize("Versiune curentă: ", "Current version: ") + APP_VERSION
            setTextColor(android.graphics.Color.GRAY)
            textSize = 12f
            gravity = android.view.Gravity.CENTER
            setPadding(0, 10, 0, 10)
        }
        layout.addView(versionLabel)

        layout.addView(View(this).apply { layoutParams = LinearLayout.LayoutParams(1, 40) })
        
        layout.addView(TextView(this).apply { 
            text = localize("Interval Minute (Pauză):", "Interval Minutes (Pause):")
            setTextColor(android.graphics.Color.BLACK)
            textSize = 16f
        })
        val intervalInput = EditText(this).apply { setText(intervalMinutes.toString()); inputType = android.text.InputType.TYPE_CLASS_NUMBER }
        layout.addView(intervalInput)

        layout.addView(TextView(this).apply { 
            text = localize("Cheie Licență:", "License Key:")
            setTextColor(android.graphics.Color.BLACK)
            setPadding(0, 20, 0, 0) 
            textSize = 16f
        })
        val licenseInput = EditText(this).apply { setText(licenseKey); hint = "ACMEADS-L100" }
        layout.addView(licenseInput)

        val statusLayout = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(0, 5, 0, 5)
        }
        
        // For display only, taken from the dash segment that starts with "L": "L25" shows 25,
        // "L2x" shows 2, and no such segment shows 0.
        var detectedAds = "0"
        if (licenseKey.contains("-L")) {
            val segment = licenseKey.split("-").find { it.startsWith("L") }
            if (segment != null) {
                detectedAds = segment.removePrefix("L").filter { it.isDigit() }
            }
        }
        statusLayout.addView(TextView(this).apply { 
            text = "Ads: $detectedAds | Status: "
            setTextColor(android.graphics.Color.DKGRAY)
            textSize = 14f
        })
        
        // Evaluated once when the dialog opens, so the status does not follow edits to the key
        // field.
        val isValid = isLicenseValid()
        statusLayout.addView(TextView(this).apply { 
            text = if (isValid) "ACTIVĂ ✅" else "EXPIRATĂ ❌"
            setTextColor(if (isValid) android.graphics.Color.parseColor("#388E3C") else android.graphics.Color.RED)
            setTypeface(null, android.graphics.Typeface.BOLD)
            textSize = 14f
        })
        layout.addView(statusLayout)

        val expiryDate = getExpiryDateFormatted()
        layout.addView(TextView(this).apply {
            text = localize("Valabil până la: ", "Valid until: ") + expiryDate
            setTextColor(android.graphics.Color.parseColor("#616161")) 
            textSize = 13f
            setPadding(0, 0, 0, 20)
        })

        layout.addView(TextView(this).apply { 
            text = localize("Limbă Aplicație:", "App Language:")
            setTextColor(android.graphics.Color.BLACK)
            setPadding(0, 10, 0, 10) 
            textSize = 16f
        })
        val localLangGroup = RadioGroup(this).apply { orientation = RadioGroup.HORIZONTAL }
        val localRbRo = RadioButton(this).apply { text = "Română"; id = View.generateViewId(); isChecked = (currentLang == "ro") }
        val localRbEn = RadioButton(this).apply { text = "English"; id = View.generateViewId(); isChecked = (currentLang == "en") }
        localLangGroup.addView(localRbRo); localLangGroup.addView(localRbEn)
        layout.addView(localLangGroup)

        // On save: an interval that is not numeric becomes 15. The key is trimmed and uppercased,
        // and activationDate is reset only when the key changed.
        builder.setTitle(localize("SETĂRI", "SETTINGS")).setView(layout).setPositiveButton("SALVEAZĂ") { _, _ ->
            intervalMinutes = intervalInput.text.toString().toIntOrNull() ?: 15
            val newKey = licenseInput.text.toString().trim().uppercase(Locale.ROOT)
            if (newKey != licenseKey) {
                licenseKey = newKey
                activationDate = System.currentTimeMillis()
            }
            // The dialog's own radio buttons set the language, separate from the overlay group.
            currentLang = if (localRbRo.isChecked) "ro" else "en"
            saveSettings()
            // Reloading works out licenseMaxAds again from the saved key and reapplies the labels.
            loadSettings() // Reîncărcăm limita de anunțuri
            updateUIStrings()
            // Redraws the chips so the count label shows the new limit.
            updateIdCheckboxes()
        }.setNegativeButton(localize("Anulează", "Cancel"), null).show()
    }

    /**
     * Fetches one line of text on a new thread. Any difference from APP_VERSION opens the update
     * dialog, and an empty response is ignored. Only manual checks report being up to date or a
     * failure.
     */
    private fun checkForUpdates(manualCheck: Boolean = false) {
        Thread {
            try {
                val urlConnection = java.net.URL(UPDATE_URL).openConnection() as java.net.HttpURLConnection
                // The connection is closed in finally even if reading fails.
                val latestVersion = try { urlConnection.inputStream.bufferedReader().use { it.readText() }.trim() } finally { urlConnection.disconnect() }
                if (latestVersion.isNotEmpty()) {
                    // Only equality is tested, so a remote version that is older than this one
                    // also opens the dialog.
                    if (latestVersion != APP_VERSION) {
                        runOnUiThread { showUpdateDialog(latestVersion) }
                    } else if (manualCheck) {
                        runOnUiThread { Toast.makeText(this, localize("Ești la zi! ($APP_VERSION)", "You are up to date! ($APP_VERSION)"), Toast.LENGTH_SHORT).show() }
                    }
                }
            } catch (e: Exception) { 
                if (manualCheck) runOnUiThread { Toast.makeText(this, localize("Eroare la verificare rețea.", "Network error checking update."), Toast.LENGTH_SHORT).show() }
            }
        }.start()
    }

    /**
     * Passes the download address to whatever app handles ACTION_VIEW; declining does nothing.
     */
    private fun showUpdateDialog(newVersion: String) {
        AlertDialog.Builder(this)
            .setTitle(localize("Update Disponibil", "Update Available"))
            .setMessage(localize("O versiune nouă ($newVersion) este disponibilă. Dorești să o descarci?", "A new version ($newVersion) is available. Do you want to download it?"))
            .setPositiveButton(localize("DESCARCĂ", "DOWNLOAD")) { _, _ ->
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(APK_DOWNLOAD_URL)))
            }
            .setNegativeButton(localize("MAI TÂRZIU", "LATER"), null)
            .show()
    }
}
