/*
 * Empty ViewModel obtained by the detail fragment; it keeps no state.
 */
package com.caltaria.ui.main

import android.arch.lifecycle.ViewModel

class ArchiveDetailViewModel: ViewModel()
