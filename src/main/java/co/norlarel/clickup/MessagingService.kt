package co.norlarel.clickup

import android.graphics.Color

const val kDefaultHex = "#7b68ee"

/**
 * Parsed once when the file loads; an invalid hex string would throw at that point.
 */
val defaultColor = Color.parseColor(kDefaultHex)
