package com.veldenia.zposlogerapi

/**
 * Hex dump of byte arrays for ZLog's hex-data lines: per 16 bytes an offset, the bytes in hex and
 * their printable characters.
 */
object HexDump {
    val EOL: String = System.lineSeparator()

    private const val BYTES_PER_LINE = 16

    /**
     * @param array data to dump; null gives an empty dump
     * @param offset first byte to dump
     * @param length number of bytes to dump; 0 dumps the rest of the array
     */
    fun dump(array: ByteArray?, offset: Int, length: Int): String {
        if (array == null) return ""
        // A length of 0 runs to the end of the array whatever the offset; any other length is
        // clipped to the array, so an overlong one dumps what is there.
        val end = if (length == 0) array.size else minOf(array.size, offset + length)
        val out = StringBuilder()
        var lineStart = offset
        while (lineStart < end) {
            val lineEnd = minOf(end, lineStart + BYTES_PER_LINE)
            if (out.isNotEmpty()) out.append(EOL)
            out.append(String.format("%08X  ", lineStart - offset))
            // Missing bytes of a short last line are padded with three spaces each, so the
            // character column lines up.
            for (i in lineStart until lineStart + BYTES_PER_LINE) {
                out.append(if (i < lineEnd) String.format("%02X ", array[i]) else "   ")
            }
            out.append(' ')
            for (i in lineStart until lineEnd) {
                val c = array[i].toInt() and 0xFF
                out.append(if (c in 0x20..0x7E) c.toChar() else '.')
            }
            lineStart = lineEnd
        }
        return out.toString()
    }
}
