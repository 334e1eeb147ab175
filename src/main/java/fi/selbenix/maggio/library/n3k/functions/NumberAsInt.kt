package fi.selbenix.maggio.library.n3k.functions

/** An Int, a Long in Int range, or a whole Double/Float as Int; anything else gives null. */
fun numberAsInt(value: Any?): Int? = when (value) {
    is Int -> value
    is Long -> if (value in Int.MIN_VALUE..Int.MAX_VALUE) value.toInt() else null
    is Double -> if (value % 1.0 == 0.0 && value in Int.MIN_VALUE.toDouble()..Int.MAX_VALUE.toDouble()) value.toInt() else null
    is Float -> numberAsInt(value.toDouble())
    else -> null
}
