// Stand-in for the host IDE's logger: debug lines go to stderr.
package com.intellij.openapi.diagnostic

class Logger(val name: String)

inline fun <reified T : Any> logger() = Logger(T::class.java.simpleName)

inline fun Logger.debug(message: () -> String) = System.err.println("DEBUG $name: ${message()}")
