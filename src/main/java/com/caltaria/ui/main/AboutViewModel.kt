/*
 * Empty ViewModel with no state or behaviour of its own.
 */
package com.caltaria.ui.main

import android.arch.lifecycle.ViewModel

class AboutViewModel: ViewModel()
