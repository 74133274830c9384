/*
 * A single action applied to a view, reporting success as a Boolean.
 */
package accessibility

import android.view.View

interface ViewCommand {

    fun perform(view: View): Boolean
}
