package compat

import android.view.View
import java.util.WeakHashMap

object ViewCompatCache {

    val map = WeakHashMap<View, Any>()
}
