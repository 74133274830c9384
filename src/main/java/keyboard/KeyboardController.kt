/*
 * A keyboard controller built from a view, which it does not keep.
 */
package keyboard

import android.view.View

class KeyboardController(view: View)
