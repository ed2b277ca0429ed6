/*
 * Retrofit service interface whose factory builds a client on a fixed base URL with a Gson
 * converter and returns the generated Webservice implementation.
 */
package com.caltaria.controller.jetpack

import javax.inject.Singleton
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

@Singleton
interface Webservice {

    companion object Factory {

        /**
         * Every call builds a new Retrofit instance.
         */
        fun create(): Webservice {

            val retrofit = Retrofit.Builder().baseUrl("https://www.api-host.example/")
                .addConverterFactory(GsonConverterFactory.create()).build()
            return retrofit.create(Webservice::class.java)

        }

    }

}
