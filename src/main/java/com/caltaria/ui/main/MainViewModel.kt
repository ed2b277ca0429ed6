/*
 * Holds no state; MainFragment obtains it through ViewModelProviders.
 */
package com.caltaria.ui.main

import android.arch.lifecycle.ViewModel

class MainViewModel : ViewModel() {
}
