// IntelliJ Platform stand-in.
package com.intellij.openapi.project

class Project {
    val isDisposed = false
    private val services = HashMap<Class<*>, Any>()
    /**
     * Constructs any class with a Project constructor; the platform returns only registered
     * services.
     */
    @Synchronized
    fun <T : Any> getService(serviceClass: Class<T>): T =
        serviceClass.cast(services.getOrPut(serviceClass) { serviceClass.getConstructor(Project::class.java).newInstance(this) })
}
