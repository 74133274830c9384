package inputcontent

import android.content.ClipDescription
import android.net.Uri
import android.view.inputmethod.InputContentInfo

/** Input content info on SDK 25 and up, wrapping the platform's [InputContentInfo]. */
class InputContentApi25(contentUri: Uri, description: ClipDescription, linkUri: Uri?) {

    val info = InputContentInfo(contentUri, description, linkUri)
}
