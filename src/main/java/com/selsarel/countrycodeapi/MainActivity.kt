/*
 * Declares an Android activity that overrides nothing, so it sets no layout and keeps every
 * default Activity behaviour.
 */
package com.selsarel.countrycodeapi

import android.app.Activity

class MainActivity  : Activity() {

}
