/*
 * Holds the archive LiveData for one email and forwards deletions to the repository.
 */
package com.caltaria.ui.main

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.ViewModel

import com.caltaria.controller.jetpack.Archive
import com.caltaria.controller.jetpack.UserRepository

class ArchivesViewModel: ViewModel() {

    private lateinit var userRepository: UserRepository
    var archiveDatabase: LiveData<List<Archive>>? = null
        private set

    fun init(userRepository: UserRepository, email: String) {
        this.userRepository = userRepository
        // The query is created only once per view model, so later init calls keep the first
        // LiveData even if a different email is passed.
        if(this.archiveDatabase == null) {
            archiveDatabase = userRepository.getArchive(email)
        }
    }

    fun deleteArchiveItem(fileName: String, email: String) {
        userRepository.deleteArchive(fileName, email)
    }

}
