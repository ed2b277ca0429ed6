/*
 * Room row for the archive table, keyed by name alone, so two emails cannot hold the same name.
 */
package com.caltaria.controller.jetpack

import android.arch.persistence.room.ColumnInfo
import android.arch.persistence.room.Entity
import android.arch.persistence.room.PrimaryKey

@Entity(tableName = "archive")
data class Archive(
    @PrimaryKey
    var name: String,
    @ColumnInfo(name = "value")
    var value: String,
    @ColumnInfo(name = "email")
    var email: String
)
