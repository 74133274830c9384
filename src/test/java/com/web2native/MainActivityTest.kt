/*
 * Checks under Robolectric that MainActivity loads the launch intent's URL or HOME_URL, and that
 * it hands a non-web link to Android instead. It also checks that TaggedHolder's tag-3 page
 * loading and Navigator's selection drive the WebView. Loads are read back through the WebView's
 * shadow.
 */
package com.web2native

import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import android.webkit.WebView
import app.ui.TaggedHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import shell.Navigator
import web.WebFragment

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val context = RuntimeEnvironment.getApplication()

    private fun launch(url: String?): MainActivity {
        // A null url leaves the intent without data, so dataString is null and HOME_URL is loaded.
        val intent = Intent(Intent.ACTION_VIEW, url?.let(Uri::parse))
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    private fun MainActivity.loadedUrl(): String? {
        // setContentView puts the WebView straight into the content frame, so it is the first
        // child there.
        val webView = findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        return shadowOf(webView).lastLoadedUrl
    }

    @Test
    fun startShowsTheLaunchUrlOrTheHomePage() {
        val activity = launch("https://example.org/a")
        assertEquals("com.web2native", activity.packageName)
        assertEquals(34, activity.applicationInfo.targetSdkVersion)
        assertEquals("https://example.org/a", activity.loadedUrl())
        assertEquals(MainActivity.HOME_URL, launch(null).loadedUrl())

        val linked = launch("w2n://page")
        assertNull(linked.loadedUrl())
        val started = shadowOf(linked).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(Uri.parse("w2n://page"), started.data)
    }

    @Test
    fun pageThatIsNotReadyLoadsNothing() {
        val webView = WebView(context)
        // The fragment's state.ready is still false here, whereas MainActivity sets it before
        // loading, so nothing is expected to load.
        TaggedHolder(3, WebFragment(webView)).loadUrl("https://example.org/b")
        assertNull(shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun selectPositionLoadsThatPage() {
        val webView = WebView(context)
        val fragment = WebFragment(webView)
        // Position 1 maps to the second URL in the list.
        TaggedHolder(3, Navigator(fragment, listOf("https://example.org/1", "https://example.org/2"))).selectPosition(1)
        assertEquals("https://example.org/2", shadowOf(webView).lastLoadedUrl)
    }
}
