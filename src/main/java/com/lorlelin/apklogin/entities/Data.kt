package com.lorlelin.apklogin.entities

// How many patterns to show, and the patterns of each provider: each pattern is a list of lines
data class Data(
    val display: Int?,
    val pragmaticPlay: List<List<String>>?,
    val pocketGamesoft: List<List<String>>?,
    val nolimitCity: List<List<String>>?,
)
