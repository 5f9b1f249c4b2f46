package ixdarix

import serialization.TypeSerializer
import kotlin.reflect.KClass

sealed class SerializersModule {
    /**
     * Returns null when no contextual serializer is registered for the class; type argument
     * serializers default to none.
     */
    abstract fun getContextual(
        kClass: KClass<*>,
        typeArgumentsSerializers: List<TypeSerializer<*>> = emptyList()
    ): TypeSerializer<*>?
}
