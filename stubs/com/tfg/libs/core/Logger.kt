// Stand-in for com.tfg.libs.core.Logger: prints one line tagged with the caller's class.
package com.tfg.libs.core

object Logger {

    @JvmStatic
    fun log(source: Any, message: String) {
        println("[${source.javaClass.simpleName}] $message")
    }
}
