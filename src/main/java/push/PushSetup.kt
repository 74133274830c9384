package push

import callbacks.Listener
import com.web2native.MainActivity
import web.PushConfig

/** The push notification setup; it keeps what it is given and contacts no push service. */
class PushSetup(
    val activity: MainActivity,
    val oneSignalAppId: String,
    val essential: Listener?,
    val payload: PushConfig,
    val notify: Listener?,
    val items: Boolean?,
)
