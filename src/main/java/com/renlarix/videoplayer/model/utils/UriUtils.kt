package com.renlarix.videoplayer.model.utils

/**
 * Percent-encodes one URI component in UTF-8. Letters, digits and - _ . ! ~ * ' ( ) stay as they
 * are; every other byte becomes %XX, so a space is %20 and "/" is %2F.
 */
fun encodeUriComponent(value: String): String {
    val unreserved = "-_.!~*'()"
    val builder = StringBuilder()
    for (byte in value.toByteArray(Charsets.UTF_8)) {
        val char = (byte.toInt() and 0xFF).toChar()
        if (char in 'a'..'z' || char in 'A'..'Z' || char in '0'..'9' || char in unreserved) {
            builder.append(char)
        } else {
            builder.append('%').append("%02X".format(byte.toInt() and 0xFF))
        }
    }
    return builder.toString()
}
