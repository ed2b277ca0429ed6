/*
 * Room row for the user table: one value per unique name, replaced on a conflicting insert.
 */
package com.caltaria.controller.jetpack

import android.arch.persistence.room.ColumnInfo
import android.arch.persistence.room.Entity
import android.arch.persistence.room.PrimaryKey

@Entity(tableName = "user")
data class User(
    @PrimaryKey
    var name: String,
    @ColumnInfo(name = "value")
    var value: String
)
