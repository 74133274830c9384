// Stand-in for Play Services' out-of-space error, which no registry here serves: only what this
// project calls, written from those calls.
package com.google.android.gms.internal.clearcut

import java.io.IOException

class OutOfSpaceException(position: Int, limit: Int) : IOException("Pos: $position, limit: $limit")
