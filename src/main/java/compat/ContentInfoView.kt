/*
 * Read access to a clip's data, flags and source, and to the wrapped platform ContentInfo.
 */
package compat

import android.content.ClipData
import android.view.ContentInfo

interface ContentInfoView {

    fun getClip(): ClipData

    fun getFlags(): Int

    fun getSource(): Int

    fun getWrapped(): ContentInfo
}
