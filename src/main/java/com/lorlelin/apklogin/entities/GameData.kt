package com.lorlelin.apklogin.entities

// The pattern database as fetched from the database URL
data class GameData(val data: Data?)
