package com.web2native

import android.app.Activity
import android.os.Bundle
import android.webkit.WebView
import app.ui.TaggedHolder
import web.WebFragment

/** Shows the site in a WebView: the launching intent's URL, or else [HOME_URL]. */
class MainActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val fragment = WebFragment(WebView(this))
        setContentView(fragment.webView)
        fragment.state.ready = true
        TaggedHolder(PAGE_TAG, fragment).loadUrl(intent.dataString ?: HOME_URL)
    }

    companion object {
        const val HOME_URL = "https://example.com/"

        /** A tag that TaggedHolder's list does not use: the holder holds a WebFragment. */
        private const val PAGE_TAG = 3
    }
}
