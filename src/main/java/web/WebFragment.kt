package web

import android.webkit.WebView

/** Holds the page's [WebView]. */
class WebFragment(val webView: WebView?) {

    val state = PageState()

    class PageState {

        /** Set once the page's view is showing. */
        var ready: Boolean = false

        fun isReady(): Boolean = ready
    }
}
