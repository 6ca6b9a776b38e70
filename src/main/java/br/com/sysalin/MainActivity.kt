/*
 * Hosts a games portal in a full-screen WebView, with a navigation drawer whose entries load
 * category pages, a banner ad and an interstitial ad shown on a timer. Link handling runs through
 * a WebViewClient: URLs on the portal's own host stay inside the WebView, other navigations go out
 * through ACTION_VIEW intents, and store links found inside loaded resource URLs are opened
 * externally too. onCreate sets everything up in order, and a single-thread scheduler created
 * there posts interstitial checks back to the UI thread until onDestroy stops it.
 */
package br.com.sysalin

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.google.android.material.navigation.NavigationView
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

class MainActivity : AppCompatActivity() {

    /**
     * Start page loaded at the end of onCreate; the drawer's home entry reloads the same address.
     */
    val url = "https://games-portal.example/"
    /**
     * Replaced with a fresh instance by every prepareAd call, so the scheduled task always checks
     * the most recently requested ad.
     */
    private lateinit var mInterstitialAd: InterstitialAd
    private lateinit var scheduler: ScheduledExecutorService
    lateinit var toggle: ActionBarDrawerToggle
    lateinit var webView: WebView
    /**
     * Incremented only when an http link is upgraded to https. It goes 0 to 1 on one upgrade and
     * is reset to 0 on the next, so it alternates between 1 and 0.
     */
    var countAd = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Window features must be requested before setContentView, so this call has to stay above
        // it.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        supportActionBar?.hide()
        setContentView(R.layout.activity_main)

        val drawerLayout = findViewById<DrawerLayout>(R.id.drawerLayout)
        toggle = ActionBarDrawerToggle(this, drawerLayout, R.string.open, R.string.close)
        drawerLayout.addDrawerListener(toggle)
        toggle.syncState()
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val navView = findViewById<NavigationView>(R.id.navView)
        // The listener reads webView only when a drawer item is tapped, which happens after
        // onCreate has assigned it further down. Known items return true to mark the selection as
        // handled; any other id returns false.
        navView.setNavigationItemSelectedListener(object : NavigationView.OnNavigationItemSelectedListener {
            override fun onNavigationItemSelected(item: MenuItem): Boolean {
                when (item.itemId) {
                    R.id.acao -> {
                        webView.loadUrl("https://games-portal.example/category/acao/")
                    }
                    R.id.aventura -> {
                        webView.loadUrl("https://games-portal.example/category/aventura/")
                    }
                    R.id.casual -> {
                        webView.loadUrl("https://games-portal.example/category/casual/")
                    }
                    R.id.corrida -> {
                        webView.loadUrl("https://games-portal.example/category/corrida/")
                    }
                    R.id.inicio -> {
                        webView.loadUrl("https://games-portal.example/")
                    }
                    R.id.luta -> {
                        webView.loadUrl("https://games-portal.example/category/luta/")
                    }
                    R.id.mundoaberto -> {
                        webView.loadUrl("https://games-portal.example/category/mundo-aberto/")
                    }
                    R.id.tiro -> {
                        webView.loadUrl("https://games-portal.example/category/tiro/")
                    }
                    else -> return false
                }
                return true
            }
        })

        webView = findViewById<WebView>(R.id.webview)
        val webSettings = webView.settings
        webSettings.javaScriptEnabled = true
        webSettings.cacheMode = WebSettings.LOAD_DEFAULT
        webSettings.setSupportZoom(false)
        webSettings.builtInZoomControls = false
        webSettings.displayZoomControls = false
        webSettings.textZoom = 100
        webSettings.blockNetworkImage = false
        webSettings.loadsImagesAutomatically = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webSettings.safeBrowsingEnabled = true
        }
        webSettings.useWideViewPort = true
        webSettings.loadWithOverviewMode = true
        webSettings.javaScriptCanOpenWindowsAutomatically = true
        webSettings.mediaPlaybackRequiresUserGesture = false

        webSettings.domStorageEnabled = true

        webSettings.setSupportMultipleWindows(true)
        webSettings.allowContentAccess = true
        webSettings.setGeolocationEnabled(true)
        webSettings.allowFileAccess = true
        webView.fitsSystemWindows = true

        // Renders the WebView on a hardware layer instead of the default layer type.
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)

        webView.webViewClient = object : WebViewClient() {
            // Looks for store links passed as "u=...&r=..." parameters in loaded resources and opens them externally
            override fun onLoadResource(view: WebView?, url: String) {
                // Only these four percent-escapes are decoded, which is enough to turn an encoded
                // scheme, path, query and equals sign back into a usable URL. Any other escapes
                // stay as they are.
                val decodedUrl = url.replace("%2F", "/").replace("%3A", ":").replace("%3F", "?").replace("%3D", "=")
                val split = decodedUrl.split("u=")
                split.forEach { part ->
                    if (part.contains("&r=")){
                        val links = part.split("&r=")
                        links.forEach { link ->
                            if (link.contains("https://play.google.com/store/")){
                                println("Link PlayStore: $link")
                                val intent = Intent(Intent.ACTION_VIEW)
                                intent.data = Uri.parse(link)
                                try {
                                    startActivity(intent)
                                } catch (e: Exception) {
                                    println("Error: ${e.localizedMessage}")
                                }
                                // Returns only from this lambda call, acting like continue: the
                                // second marker check is skipped for this fragment, and the loop
                                // moves on to the next one.
                                return@forEach
                            }
                            if (link.contains("apkpure")){
                                println("Link ApkPure: $link")
                                val intent = Intent(Intent.ACTION_VIEW)
                                intent.data = Uri.parse(link)
                                try {
                                    startActivity(intent)
                                } catch (e: Exception) {
                                    println("Error: ${e.localizedMessage}")
                                }
                            }
                        }
                    }
                }
                // Runs after any intents are launched, so resource loading continues normally
                // whether or not a link matched.
                super.onLoadResource(view, url)
            }
            // Always returns true, so the WebView never navigates on its own. Every allowed page
            // is loaded explicitly with loadUrl or handed to another app, and a null url loads
            // nothing.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                println("Aqui: $url")
                if (url != null) {
                    if (isPortalHost(url)){
                        if (url.contains("https://")){
                            // Applies only when a portal-host URL contains the store path text,
                            // for example in a query parameter. The whole portal URL is then
                            // handed to ACTION_VIEW instead of being loaded.
                            if (url.contains("play.google.com/store/apps/")){
                                println("Aqui: $url")
                                val intent = Intent(Intent.ACTION_VIEW)
                                intent.data = Uri.parse(url)
                                try {
                                    startActivity(intent)
                                } catch (e: Exception) {
                                    println("Error: ${e.localizedMessage}")
                                }
                            } else {
                                println("Já possui o ssl: " + url)
                                view?.loadUrl(url)
                            }
                        } else {
                            println("Não possui o ssl: " + url)
                            // Upgrade plain http links to https
                            if (url.contains("http://")){
                                val split = url.split("http://")
                                val newUrl = "https://" + split[1]
                                countAd++
                                if (countAd == 1){

                                }else{
                                    countAd = 0
                                }
                                view?.loadUrl(newUrl)
                            }
                        }
                    }else{
                        // Any host outside the portal, including unparsable or hostless URLs, is
                        // passed to whatever app handles ACTION_VIEW. The catch keeps the activity
                        // alive when no app can take the intent.
                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.data = Uri.parse(url)
                        try {
                            startActivity(intent)
                        } catch (e: Exception) {
                            println("Error: ${e.localizedMessage}")
                        }
                    }
                }
                return true
            }
        }

        webView.loadUrl(url)

        // The empty callback ignores the initialization status. Ad loads below are issued right
        // away without waiting for it.
        MobileAds.initialize(this) {}
        val adView = findViewById<AdView>(R.id.adView)
        adView.loadAd(AdRequest.Builder().build())
        // Must run before the scheduler starts, because the task reads the lateinit
        // mInterstitialAd. The 15 second initial delay also gives the first ad time to load.
        prepareAd()
        scheduler = Executors.newSingleThreadScheduledExecutor()
        scheduler.scheduleAtFixedRate(
            {
                // The scheduler thread cannot touch the ad or the activity, so each tick posts its
                // work to the UI thread. The cycle runs 15 s after start, then every 35 s: show
                // the ad if it is loaded, then request a new one.
                runOnUiThread {
                    if (mInterstitialAd.isLoaded) {
                        mInterstitialAd.show()
                    } else {
                        Log.d("TAG", " Interstitial not loaded")
                    }
                    prepareAd()
                }
            },
            15,
            35,
            TimeUnit.SECONDS
        )
    }

    /**
     * Returns true for the portal domain and its subdomains, ignoring case. A host such as
     * "xportal-domain" fails the suffix test because the suffix starts with a dot. Authorities
     * containing a backslash, or with no host, are rejected before the host is compared.
     */
    private fun isPortalHost(url: String): Boolean {
        val uri = Uri.parse(url)
        if (uri.encodedAuthority?.contains('\\') == true) return false
        val host = uri.host ?: return false
        return host.equals("games-portal.example", ignoreCase = true) ||
            host.endsWith(".games-portal.example", ignoreCase = true)
    }

    /**
     * Each call builds a new InterstitialAd and starts loading it. Callers then see isLoaded false
     * until that load completes.
     */
    fun prepareAd(){
        mInterstitialAd = InterstitialAd(this)
        mInterstitialAd.adUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"
        mInterstitialAd.loadAd(AdRequest.Builder().build())
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Lets the drawer toggle consume the home/drawer icon tap before default menu handling.
        if (toggle.onOptionsItemSelected(item)) {
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        // Walks back through the WebView's history first. The activity closes only when there is
        // no earlier page.
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
            finish()
        }
    }

    override fun onDestroy() {
        // Stops the repeating task so that no more ad ticks are posted to this activity once it is
        // destroyed.
        scheduler.shutdownNow()
        super.onDestroy()
    }

}
