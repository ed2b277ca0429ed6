/*
 * Room database holding the user and archive tables at schema version 1, exposing their shared
 * DAO.
 */
package com.caltaria.controller.jetpack

import android.arch.persistence.room.Database
import android.arch.persistence.room.RoomDatabase

import javax.inject.Singleton

@Singleton
@Database(entities = [User::class, Archive::class], exportSchema = false, version = 1)
abstract class UserDatabase : RoomDatabase() {

    abstract fun userDao(): UserDao
}
