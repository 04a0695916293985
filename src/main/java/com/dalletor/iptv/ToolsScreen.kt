package com.dalletor.iptv

fun MainActivity.speedTest() {}

fun MainActivity.contactForm() {}
