package com.alnelor.guardian.data

import android.content.Context

/** Holds one instance for the application that a context belongs to, made on first use. */
class PerApplication<T : Any>(private val create: (Context) -> T) {
    private var app: Context? = null
    private lateinit var instance: T

    @Synchronized
    fun get(context: Context): T {
        if (app !== context.applicationContext) {
            app = context.applicationContext
            instance = create(context.applicationContext)
        }
        return instance
    }
}
