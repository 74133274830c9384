package compat

import android.view.Window
import keyboard.KeyboardController

/** The window insets controller; each subclass serves a higher SDK level. */
open class WindowControllerBase(window: Window, keyboard: KeyboardController)

open class WindowControllerApi26(window: Window, keyboard: KeyboardController) : WindowControllerBase(window, keyboard)

open class WindowControllerApi30(window: Window, keyboard: KeyboardController) : WindowControllerApi26(window, keyboard)

open class WindowControllerApi35(window: Window, keyboard: KeyboardController) : WindowControllerApi30(window, keyboard)
