/*
 * Reaches the download queue library's settings object by reflection to toggle certificate pinning
 * and error reporting. Each setter fetches the INSTANCE field, finds the named single-Boolean
 * method on its class, makes it accessible and invokes it. Any reflection failure is rethrown as
 * an IllegalStateException wrapping the cause.
 */
package fi.selbenix.maggio.library

import java.lang.reflect.Method

object UrlDownloadQueueSettingsPrivateApi {
    fun getSetCertificatePinningDisabledMethod(instance : Any) : Method {
        try {
            val clazz = instance.javaClass
            // Boolean::class.java is the primitive boolean, so only a primitive-boolean parameter
            // matches, and getDeclaredMethod ignores inherited methods.
            return clazz.getDeclaredMethod("setCertificatePinningDisabled", Boolean::class.java).apply { isAccessible = true }
        } catch (e : Exception) {
            throw IllegalStateException(e)
        }
    }

    fun getSetErrorReportingDisabledMethod(instance : Any) : Method {
        try {
            val clazz = instance.javaClass
            return clazz.getDeclaredMethod("setErrorReportingDisabled", Boolean::class.java).apply { isAccessible = true }
        } catch (e : Exception) {
            throw IllegalStateException(e)
        }
    }

    fun getUrlDownloadQueueSettingsInstance() : Any {
        try {
            val clazz = Class.forName("fi.selbenix.common.urldownload.UrlDownloadQueueSettings")
            val field = clazz.getField("INSTANCE")
            // This throw is inside the try, so a non-enum INSTANCE field also surfaces as an
            // IllegalStateException wrapping this one.
            if (!field.isEnumConstant) throw IllegalStateException("INSTANCE is not enum constant")
            field.isAccessible=true
            // The field is static, so the argument passed to get is ignored.
            return field.get(clazz)
        } catch (e : Exception) {
            throw IllegalStateException(e)
        }
    }

    fun setCertificatePinningDisabled(disabled : Boolean) {
        val settingsInstance = getUrlDownloadQueueSettingsInstance()
        // The instance and method are looked up again on every call, because nothing is cached.
        getSetCertificatePinningDisabledMethod(settingsInstance).invoke(settingsInstance, disabled)
    }

    fun setErrorReportingDisabledMethod(disabled : Boolean) {
        val settingsInstance = getUrlDownloadQueueSettingsInstance()
        getSetErrorReportingDisabledMethod(settingsInstance).invoke(settingsInstance, disabled)
    }
}
