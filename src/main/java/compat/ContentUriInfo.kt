package compat

import android.content.ClipDescription
import android.net.Uri

/** Input content info for systems older than SDK 25. */
class ContentUriInfo(val contentUri: Uri, val description: ClipDescription, val linkUri: Uri?, val flags: Int)
