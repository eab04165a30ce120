package dev.quadavio.app

import java.util.concurrent.Callable
import java.util.concurrent.Executors

/**
 * Catalog paging/state: the sort gates and dedupe flow for browse lists.
 */
object Lists {
  /**
   * Example: kinds [a, b], query " Foo ", sort 1 gives "a+b|foo|1".
   */
  fun key(kinds: List<String>, q: String, sort: Int) = "${kinds.joinToString("+")}|${q.trim().lowercase()}|$sort"

  /** A fresh browse list: one Modrinth subset plus one per CurseForge kind. */
  fun fresh(kinds: List<String>) =
    DList(listOf(Part("modrinth", kinds)) + kinds.map { Part("curseforge", listOf(it)) })

  /**
   * Example: "Foo: Bar!" gives "foobar"; a name with no letters or digits is deduped by id only.
   */
  private fun nameKey(p: Project) = p.name.lowercase().filter { it.isLetterOrDigit() }

  /**
   * Background fill: fan out one search page across every open source, merge,
   * dedupe, and append to the shown items. Blocking; call off the UI thread.
   * State carries forward on failure/exhaustion.
   */
  fun more(l: DList, q: String, sort: Int): DList {
    // A part stays open until it errors; for A–Z it is queried only once, since the first fetch
    // sets read to total.
    val open = l.parts.withIndex().filter { (_, p) ->
      p.error.isEmpty() && (!p.started || (sort != 2 && p.read < p.total))
    }
    if (open.isEmpty()) return l.copy(busy = false)

    val pool = Executors.newFixedThreadPool(open.size)
    // list, total, count — A–Z ignores the offset.
    val futs = open.map { (i, p) ->
      i to pool.submit(Callable<Triple<List<Project>, Long, Int>> {
        val onCf = p.src == "curseforge"
        if (sort == 2) {
          val r = if (onCf) CurseForge.searchAz(p.kinds[0], q) else Modrinth.searchAz(p.kinds, q)
          Triple(r.first, r.second, 0)
        } else {
          if (onCf) CurseForge.searchPage(p.kinds[0], q, sort, p.read, 24)
          else Modrinth.searchPage(p.kinds, q, sort, p.read, 24)
        }
      })
    }

    val parts = l.parts.toMutableList()
    val added = mutableListOf<Project>()
    futs.forEach { (i, fut) ->
      val p = parts[i]
      val r = runCatching { fut.get() }
      // A page with zero hits pins total to read, which closes the part. Example: read 48, got 0
      // gives total 48.
      r.onSuccess { (list, total, got) ->
        parts[i] = if (sort == 2) p.copy(read = total.toInt(), total = total, started = true)
        else p.copy(read = p.read + got, total = if (got != 0) total else (p.read + got).toLong(), started = true)
        // Items needing others are dropped only for a blank query, yet still count toward read.
        for (pr in list) if (q.isBlank() && pr.reqs?.needs?.isNotEmpty() == true) continue else added += pr
      }
      r.onFailure {
        // get() wraps the task's exception, so its cause carries the real message.
        val e = it.cause ?: it
        // A part with an error is never queried again.
        parts[i] = p.copy(error = e.message ?: "no connection")
      }
    }
    pool.shutdown()

    // Each new batch is ranked by recency or downloads; A–Z sorts the whole
    // merged list below.
    when (sort) {
      // Only the new batch is sorted, so earlier items keep their places.
      1 -> if (added.size > 1) added.sortByDescending { it.published }
      2 -> {}
      else -> if (added.size > 1) added.sortByDescending { it.downloads }
    }

    val seen = l.seen.toMutableSet()
    val keep = BooleanArray(added.size)
    // Modrinth entries claim ids and names first, so on a name clash across sources the Modrinth
    // copy wins; keep[] still preserves the ranked order.
    added.indices.sortedBy { if (added[it].src == "modrinth") 0 else 1 }.forEach { i ->
      val n = nameKey(added[i])
      // Ids and "n:" name keys share one set; carrying it over from l.seen drops duplicates from
      // earlier pages too.
      if (added[i].id !in seen && (n.isEmpty() || "n:$n" !in seen)) {
        seen += added[i].id
        if (n.isNotEmpty()) seen += "n:$n"
        keep[i] = true
      }
    }
    var merged = l.items + added.filterIndexed { i, _ -> keep[i] }
    if (sort == 2) merged = merged.sortedBy { it.name.lowercase() }
    val limit = if (sort == 2) minOf(merged.size, 24) else merged.size
    // Only the first failed part is reported.
    val failed = parts.firstOrNull { it.error.isNotEmpty() }
    val fetchErr = if (failed != null)
      "Packs from ${if (failed.src == "curseforge") "CurseForge" else "Modrinth"} didn't load (${failed.error})."
    else ""
    return DList(parts, merged, limit, false, fetchErr, seen)
  }
}
