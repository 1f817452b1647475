// Stand-in for Firestore's object mapping: writes Java beans and Kotlin data classes as maps (public getX()/isX() getters and public fields; isPublic() is written as "public") and builds them back from document fields through the no-argument constructor, setters and the fields of known properties, with @DocumentId and @IgnoreExtraProperties.
package com.google.firebase.firestore

import android.util.Log
import com.google.firebase.Timestamp
import java.lang.reflect.Field
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.TypeVariable
import java.lang.reflect.WildcardType
import java.util.Date

internal object BeanMapper {
    private fun isGetter(m: Method) = Modifier.isPublic(m.modifiers) && !Modifier.isStatic(m.modifiers) && !m.isBridge && !m.isSynthetic &&
        m.parameterCount == 0 && m.returnType != Void.TYPE && m.declaringClass != Any::class.java &&
        ((m.name.startsWith("get") && m.name.length > 3) || (m.name.startsWith("is") && m.name.length > 2))

    private fun isField(f: Field) = !Modifier.isStatic(f.modifiers) && !Modifier.isTransient(f.modifiers) && !f.isSynthetic

    /** getMfahId -> mfahId, isPublic -> public, getURL -> url: the prefix goes and the leading capitals are lowered. */
    private fun propertyName(methodName: String): String {
        val bare = methodName.removePrefix(if (methodName.startsWith("is")) "is" else methodName.take(3))
        val capitals = bare.takeWhile { it.isUpperCase() }.length
        return bare.take(capitals).lowercase() + bare.drop(capitals)
    }

    private class Shape(cls: Class<*>) {
        val properties = LinkedHashSet<String>()
        val getters = HashMap<String, Method>()
        val publicFields = HashMap<String, Field>()
        val setters = HashMap<String, Method>()
        val fields = HashMap<String, Field>()
        val documentIds = HashSet<String>()

        init {
            // No @Exclude, @PropertyName or @ServerTimestamp annotation is read here, while
            // Firestore's own mapper honours them, so every public getter becomes a property under
            // its derived name.
            cls.methods.filter(::isGetter).forEach { m ->
                val name = propertyName(m.name)
                properties += name
                getters.putIfAbsent(name, m)
                if (m.isAnnotationPresent(DocumentId::class.java)) documentIds += name
            }
            cls.fields.filter(::isField).forEach { properties += it.name; publicFields[it.name] = it }
            var at: Class<*>? = cls
            while (at != null && at != Any::class.java) {
                at.declaredMethods.filter { it.name.startsWith("set") && it.name.length > 3 && it.parameterCount == 1 && !Modifier.isStatic(it.modifiers) && !it.isBridge && !it.isSynthetic }
                    .forEach { m ->
                        val name = propertyName(m.name)
                        if (name in properties && name !in setters) {
                            m.isAccessible = true
                            setters[name] = m
                            if (m.isAnnotationPresent(DocumentId::class.java)) documentIds += name
                        }
                    }
                at.declaredFields.filter { isField(it) && it.name in properties && it.name !in fields }.forEach { f ->
                    f.isAccessible = true
                    fields[f.name] = f
                    if (f.isAnnotationPresent(DocumentId::class.java)) documentIds += f.name
                }
                at = at.superclass
            }
        }
    }

    private val shapes = HashMap<Class<*>, Shape>()

    private fun shape(cls: Class<*>) = synchronized(shapes) { shapes.getOrPut(cls) { Shape(cls) } }

    fun serialize(bean: Any): Map<String, Any?> {
        val shape = shape(bean.javaClass)
        if (shape.properties.isEmpty()) throw IllegalArgumentException("No properties to serialize found on class ${bean.javaClass.name}")
        val out = LinkedHashMap<String, Any?>()
        shape.getters.forEach { (name, m) -> if (name !in shape.documentIds) out[name] = Store.encode(m.invoke(bean)) }
        shape.publicFields.forEach { (name, f) -> if (name !in shape.documentIds && name !in out) out[name] = Store.encode(f.get(bean)) }
        return out
    }

    fun <T> toObject(data: Map<String, Any?>, cls: Class<T>, ref: DocumentReference?): T {
        val constructor = try {
            cls.getDeclaredConstructor().apply { isAccessible = true }
        } catch (e: NoSuchMethodException) {
            throw RuntimeException("Could not deserialize object. Class ${cls.name} does not define a no-argument constructor. If you are using ProGuard, make sure these constructors are not stripped")
        }
        val instance = constructor.newInstance()
        val shape = shape(cls)
        data.forEach { (name, value) ->
            if (name in shape.documentIds) {
                throw RuntimeException("'$name' was found from document ${ref?.path}, cannot apply @DocumentId on this property for class ${cls.name}")
            }
            val setter = shape.setters[name]
            val field = shape.fields[name]
            when {
                setter != null -> setter.invoke(instance, convert(value, setter.genericParameterTypes[0], name))
                field != null -> convert(value, field.genericType, name).let { if (it != null || !field.type.isPrimitive) field.set(instance, it) }
                !cls.isAnnotationPresent(IgnoreExtraProperties::class.java) -> Log.w("Firestore", "No setter/field for $name found on class ${cls.name}")
            }
        }
        if (ref != null) shape.documentIds.forEach { name ->
            val target = shape.setters[name]?.parameterTypes?.get(0) ?: shape.fields[name]?.type
            // Firestore rejects a @DocumentId property whose type is neither String nor
            // DocumentReference; this stub makes no such check and hands any other type the id
            // string.
            val id: Any = if (target == DocumentReference::class.java) ref else ref.id
            val setter = shape.setters[name]
            if (setter != null) setter.invoke(instance, id) else shape.fields[name]?.set(instance, id)
        }
        return instance
    }

    private fun fail(value: Any, type: Type, path: String): Nothing =
        throw RuntimeException("Could not deserialize object. Failed to convert value of type ${value.javaClass.name} to ${(type as? Class<*>)?.simpleName ?: type} (found in field '$path')")

    @Suppress("UNCHECKED_CAST")
    private fun convert(value: Any?, type: Type, path: String): Any? {
        if (value == null) return null
        return when (type) {
            is WildcardType -> convert(value, type.upperBounds[0], path)
            is TypeVariable<*> -> Store.plain(value)
            is ParameterizedType -> {
                val raw = type.rawType as Class<*>
                val args = type.actualTypeArguments
                when {
                    Collection::class.java.isAssignableFrom(raw) -> (value as? List<*> ?: fail(value, raw, path))
                        .mapIndexed { i, item -> convert(item, args[0], "$path.$i") }
                        .let { if (Set::class.java.isAssignableFrom(raw)) it.toSet() else it }
                    Map::class.java.isAssignableFrom(raw) -> HashMap<String, Any?>().apply {
                        (value as? Map<String, Any?> ?: fail(value, raw, path)).forEach { (k, v) -> put(k, convert(v, args[1], "$path.$k")) }
                    }
                    else -> convert(value, raw, path)
                }
            }
            is Class<*> -> when {
                type == Any::class.java -> Store.plain(value)
                type == String::class.java -> value as? String ?: fail(value, type, path)
                type == Boolean::class.javaObjectType || type == Boolean::class.javaPrimitiveType -> value as? Boolean ?: fail(value, type, path)
                type == Int::class.javaObjectType || type == Int::class.javaPrimitiveType ->
                    (value as? Number)?.takeIf { it.toDouble() >= Int.MIN_VALUE && it.toDouble() <= Int.MAX_VALUE }?.toInt() ?: fail(value, type, path)
                type == Long::class.javaObjectType || type == Long::class.javaPrimitiveType ->
                    (value as? Number)?.takeIf { it is Long || (it.toDouble() >= Long.MIN_VALUE && it.toDouble() <= Long.MAX_VALUE) }?.toLong() ?: fail(value, type, path)
                type == Double::class.javaObjectType || type == Double::class.javaPrimitiveType -> (value as? Number)?.toDouble() ?: fail(value, type, path)
                type == Float::class.javaObjectType || type == Float::class.javaPrimitiveType -> (value as? Number)?.toFloat() ?: fail(value, type, path)
                type == Timestamp::class.java -> value as? Timestamp ?: (value as? Date)?.let(::Timestamp) ?: fail(value, type, path)
                type == Date::class.java -> (value as? Timestamp)?.toDate() ?: value as? Date ?: fail(value, type, path)
                type == DocumentReference::class.java -> value as? DocumentReference ?: fail(value, type, path)
                type.isEnum -> type.enumConstants.firstOrNull { (it as Enum<*>).name == value } ?: fail(value, type, path)
                type.isArray -> throw RuntimeException("Could not deserialize object. Converting to Arrays is not supported, please use Lists instead (found in field '$path')")
                Collection::class.java.isAssignableFrom(type) || Map::class.java.isAssignableFrom(type) ->
                    if (type.isInstance(value)) Store.plain(value) else fail(value, type, path)
                else -> toObject(value as? Map<String, Any?> ?: fail(value, type, path), type, null)
            }
            else -> fail(value, type, path)
        }
    }
}
