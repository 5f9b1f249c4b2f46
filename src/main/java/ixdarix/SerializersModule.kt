/*
 * Sealed lookup returning a contextual serializer for a class and type-argument serializers, or
 * null.
 */
package ixdarix

import kotlin.reflect.KClass
import kotlinx.serialization.KSerializer

sealed class SerializersModule {
    abstract fun getContextual(
        kClass: KClass<*>,
        typeArgumentsSerializers: List<KSerializer<*>> = emptyList()
    ): KSerializer<*>?
}
