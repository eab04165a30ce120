package dev.quadavio.app

import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.File
import java.io.FileInputStream
import java.util.zip.GZIPInputStream

/**
 * Minimal reader for a gzipped NBT level.dat — just far enough to pull the
 * world title, last-played time and game type, never the full tag tree.
 */
class LevelDat(val name: String?, val lastPlayed: Long?, val gameType: Int?) {
  companion object {
    /**
     * Returns null only when the root isn't a compound; a truncated or malformed file throws
     * instead.
     */
    fun read(f: File): LevelDat? {
      // A title override stored next to the file, if any.
      val sidecarTitle =
        File(f.parentFile, "tint-title.txt").takeIf { it.isFile }?.readText()?.trim()
      return DataInputStream(GZIPInputStream(BufferedInputStream(FileInputStream(f), 8192))).use { d ->
          if (d.readByte().toInt() != 10) return null // root isn't a compound
          d.readUTF() // root name
          var name: String? = null
          var last: Long? = null
          var gt: Int? = null
          compound(d) { n, ty ->
            when {
              n == "Data" && ty == 10 -> {
                compound(d) { m, mt ->
                  when {
                    m == "LevelName" && mt == 8 -> {
                      name = d.readUTF()
                      true
                    }
                    m == "LastPlayed" && mt == 4 -> {
                      last = d.readLong()
                      true
                    }
                    m == "GameType" && mt == 3 -> {
                      gt = d.readInt()
                      true
                    }
                    else -> false
                  }
                }
                // True tells the outer walk the Data entries were consumed, so it must not skip
                // them again.
                true
              }
              else -> false // everything else is skipped by the caller
            }
          }
          // The sidecar title wins over LevelName.
          LevelDat(sidecarTitle ?: name, last, gt)
        }
    }

    /** Walk a compound's entries, handing each [read] to consume (and true) or skip. */
    private fun compound(d: DataInputStream, read: (String, Int) -> Boolean) {
      while (true) {
        val ty = d.readByte().toInt()
        // An End tag (0) closes the compound and has no name, so stop before readUTF.
        if (ty == 0) return
        val n = d.readUTF()
        if (!read(n, ty)) skip(d, ty)
      }
    }

    /**
     * Skip sizes follow the NBT payloads: byte, short, int, long, float, double; arrays, strings
     * and lists carry their length first.
     */
    private fun skip(d: DataInputStream, ty: Int) {
      when (ty) {
        1 -> d.skipFully(1)
        2 -> d.skipFully(2)
        3 -> d.skipFully(4)
        4 -> d.skipFully(8)
        5 -> d.skipFully(4)
        6 -> d.skipFully(8)
        7 -> d.skipFully(d.readInt().toLong())
        8 -> d.skipFully(d.readUnsignedShort().toLong())
        9 -> {
          val et = d.readByte().toInt()
          // A negative list length is treated as empty.
          val n = d.readInt().coerceAtLeast(0)
          repeat(n) { skip(d, et) }
        }
        10 -> compound(d) { _, _ -> false }
        // The Long multiplier keeps large array lengths from overflowing Int.
        11 -> d.skipFully(d.readInt() * 4L)
        12 -> d.skipFully(d.readInt() * 8L)
        else -> error("NBT type $ty")
      }
    }
  }
}
