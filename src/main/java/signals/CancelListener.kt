/*
 * A cancel listener type built on the platform CancellationSignal callback.
 */
package signals

import android.os.CancellationSignal

interface CancelListener : CancellationSignal.OnCancelListener
