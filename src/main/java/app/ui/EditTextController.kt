/*
 * A controller built from an EditText, which it does not keep as a property.
 */
package app.ui

import android.widget.EditText

class EditTextController(editText: EditText)
