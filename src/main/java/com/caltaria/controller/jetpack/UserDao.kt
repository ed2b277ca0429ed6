/*
 * Room DAO for the user and archive tables; reads return LiveData that Room refreshes when the
 * table changes.
 */
package com.caltaria.controller.jetpack

import android.arch.lifecycle.LiveData
import android.arch.persistence.room.Dao
import android.arch.persistence.room.Insert
import android.arch.persistence.room.OnConflictStrategy
import android.arch.persistence.room.Query

@Dao
interface UserDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun createUser(user: User)

    @Query("SELECT * FROM user WHERE name = :name")
    fun readUser(name: String): LiveData<User>

    @Query("DELETE FROM user WHERE name = :name")
    fun deleteUser(name: String)

    /**
     * REPLACE with name as key overwrites any archive of the same name, even one under another
     * email.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun createArchive(archive: Archive)

    @Query("SELECT * FROM archive WHERE email = :email")
    fun readArchive(email: String): LiveData<List<Archive>>

    /**
     * Deletes only when both name and email match.
     */
    @Query("DELETE FROM archive WHERE name = :name AND email = :email")
    fun deleteArchive(name: String, email: String)
}
