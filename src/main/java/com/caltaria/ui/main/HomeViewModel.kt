/*
 * An empty view model that HomeFragment obtains but never reads.
 */
package com.caltaria.ui.main

import android.arch.lifecycle.ViewModel

class HomeViewModel : ViewModel()
