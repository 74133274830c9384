/*
 * Fragment-manager state: a queue of pending permission requests that name fragments by id, and a
 * store that looks fragments up by that id.
 */
@file:Suppress("DEPRECATION")

package fragment

import android.app.Fragment
import java.util.ArrayDeque

class PermissionRequest(val fragmentId: String, val requestCode: Int)

/** The fragments by who. */
class FragmentStore(val fragments: MutableMap<String, Fragment> = HashMap()) {

    fun findFragment(who: String): Fragment? = fragments[who]
}

class FragmentManagerState {

    val pendingRequests = ArrayDeque<PermissionRequest>()

    val store = FragmentStore()
}
