/*
 * Dagger component that builds its graph from UserModule and injects into MainActivity.
 */
package com.caltaria.controller.dagger

import com.caltaria.MainActivity

import dagger.Component

import javax.inject.Singleton

@Singleton
@Component(modules = [(UserModule::class)])
interface UserComponent {

    fun inject(mainActivity: MainActivity)
}
