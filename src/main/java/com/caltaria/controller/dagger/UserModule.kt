/*
 * Supplies the UserRepository to Dagger, joining a network Webservice with the Room DAO of a
 * database opened from the given context.
 */
package com.caltaria.controller.dagger

import android.arch.persistence.room.Room
import android.content.Context

import com.caltaria.controller.jetpack.UserDatabase
import com.caltaria.controller.jetpack.UserRepository
import com.caltaria.controller.jetpack.Webservice

import dagger.Module
import dagger.Provides

import javax.inject.Singleton

@Module
class UserModule(private val context: Context) {

    @Provides
    @Singleton
    fun getRespository(): UserRepository {
        // Singleton scope means one repository and database are built per component, not per
        // injection.
        return UserRepository(
            Webservice.create(),
            Room.databaseBuilder(context, UserDatabase::class.java, "report_maker").build().userDao()
        )
    }
}
