/*
 * Holds no data; the signature screen's view model scope only.
 */
package com.caltaria.ui.main

import android.arch.lifecycle.ViewModel

class SignatureViewModel : ViewModel()
