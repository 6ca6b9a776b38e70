/*
 * Robolectric tests that drive MainActivity. JUnit makes a new test instance per method, so each
 * test gets its own freshly set-up activity. The tests inspect the activity's WebView through its
 * shadow (last loaded URL, client callbacks, history), its drawer menu, and the ACTION_VIEW
 * intents it starts for links opened outside the app. Routing is tested by calling the
 * WebViewClient directly. The ad test reads the private field mInterstitialAd by reflection, so
 * renaming that field breaks it.
 */
package br.com.sysalin

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * A getter, so each use takes the shadow of the activity's current webView.
     */
    private val web get() = shadowOf(activity.webView)
    private val menu get() = activity.findViewById<NavigationView>(R.id.navView).menu
    private val home = "https://games-portal.example/"

    private fun route(url: String) = web.webViewClient.shouldOverrideUrlLoading(activity.webView, url)

    /**
     * nextStartedActivity removes the intent it returns, so each call sees the next one and gives
     * null once none are left.
     */
    private fun opened(): String? = shadowOf(activity).nextStartedActivity?.let {
        assertEquals(Intent.ACTION_VIEW, it.action)
        it.dataString
    }

    private fun interstitial(of: MainActivity = activity) = ReflectionHelpers.getField<InterstitialAd>(of, "mInterstitialAd")

    @Test
    fun launchOpensThePortal() {
        assertEquals(home, web.lastLoadedUrl)
        assertTrue(activity.webView.settings.javaScriptEnabled)
        assertTrue(activity.webView.settings.domStorageEnabled)
        assertNotNull(activity.findViewById<AdView>(R.id.adView))
    }

    @Test
    fun drawerItemsLoadTheirCategories() {
        // Slugs are in menu order, and the empty slug stands for the home item.
        val slugs = listOf("", "acao", "aventura", "casual", "corrida", "luta", "mundo-aberto", "tiro")
        assertEquals(slugs.size, menu.size())
        slugs.forEachIndexed { i, slug ->
            assertTrue(menu.performIdentifierAction(menu.getItem(i).itemId, 0))
            assertEquals(if (slug.isEmpty()) home else "${home}category/$slug/", web.lastLoadedUrl)
        }
        // Id 1 is taken to belong to no real item, and an unknown item must report unhandled.
        menu.add(0, 1, 0, "?")
        assertFalse(menu.performIdentifierAction(1, 0))
    }

    @Test
    fun homeItemTogglesTheDrawer() {
        val drawer = activity.findViewById<DrawerLayout>(R.id.drawerLayout)
        for (open in listOf(true, false)) {
            assertTrue(activity.onOptionsItemSelected(RoboMenuItem(android.R.id.home)))
            // Moves the clock forward so the drawer's posted animation steps come due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            drawer.computeScroll() // the settle step of a drawn frame: Robolectric draws none
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(open, drawer.isDrawerOpen(GravityCompat.START))
        }
    }

    @Test
    fun linksRouteInsideOrOutsideTheApp() {
        assertTrue(route("${home}jogo/"))
        assertEquals("${home}jogo/", web.lastLoadedUrl)
        // The http form of the portal host is expected to load as the https URL.
        route("http://games-portal.example/luta/")
        assertEquals("${home}luta/", web.lastLoadedUrl)
        // A redirect to a store on the portal host, and a host that only begins with the portal's
        // name, must both open outside the app.
        for (url in listOf(
            "${home}ir?to=https://play.google.com/store/apps/details?id=x",
            "https://games-portal.example.evil.test/"
        )) {
            route(url)
            assertEquals(url, opened())
        }
        assertEquals("${home}luta/", web.lastLoadedUrl)
        // Activity resolution is now checked and no app resolves the next URL. The call must still
        // report handled and record no started activity.
        shadowOf(activity.application).checkActivities(true)
        assertTrue(route("https://evil.test/"))
        assertNull(opened())
    }

    @Test
    fun storeLinksInLoadedResourcesOpenOutside() {
        for (link in listOf("https://play.google.com/store/apps/details?id=x", "https://apkpure.com/x")) {
            // The store link is percent-encoded in the u parameter and must be opened decoded.
            web.webViewClient.onLoadResource(activity.webView, "https://ads.test/c?u=${Uri.encode(link)}&r=1")
            assertEquals(link, opened())
        }
        // A portal URL in the same parameter is not a store link, so nothing opens.
        web.webViewClient.onLoadResource(activity.webView, "https://ads.test/c?u=${Uri.encode(home)}&r=1")
        assertNull(opened())
    }

    @Test
    fun interstitialIsShownAndReplacedAfter15Seconds() {
        val first = interstitial()
        assertTrue(first.isLoaded)
        // Destroyed right after setup, so the test can check that its ad stays untouched.
        val closed = Robolectric.buildActivity(MainActivity::class.java).setup().destroy().get()
        val closedAd = interstitial(closed)
        // Waits past the 15-second mark before the due main-looper tasks are run.
        Thread.sleep(15_500)
        shadowOf(Looper.getMainLooper()).idle()
        assertSame(closedAd, interstitial(closed)) // a destroyed activity shows no more ads
        assertTrue(closedAd.isLoaded)
        // show() on this ad clears isLoaded, so false here means the first ad was shown.
        assertFalse(first.isLoaded)
        assertNotSame(first, interstitial())
        assertTrue(interstitial().isLoaded)
    }

    @Test
    fun backWalksHistoryThenCloses() {
        // Current entry is category/tiro with home behind it.
        web.pushEntryToHistory(home) // the history that a real WebView keeps of its loaded pages
        web.pushEntryToHistory("${home}category/tiro/")
        // One entry back lands on home and keeps the activity open. With no history left, the next
        // press finishes it.
        activity.onBackPressed()
        assertEquals(home, activity.webView.url)
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
