package shell

import android.content.Intent
import android.net.Uri
import web.WebFragment

/** The app's page navigation: position i shows urls[i] in the fragment's WebView. */
class Navigator(val fragment: WebFragment, val urls: List<String>) {

    fun select(position: Int) {
        fragment.webView?.loadUrl(urls[position])
    }

    companion object {

        /** Hands an app link to Android. */
        fun openAppLink(fragment: WebFragment, url: String) {
            val webView = fragment.webView ?: return
            webView.context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }
    }
}
