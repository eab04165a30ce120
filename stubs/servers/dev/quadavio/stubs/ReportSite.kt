// Stands in for the report site, https://reports.example (Report.SITE): keeps each report and event
// batch posted to /api/report and /api/ev, and gives them back (a GET of the same path, or below).
package dev.quadavio.stubs

import org.json.JSONArray
import org.json.JSONObject

object ReportSite : Host {
    private val kept = mutableListOf<Pair<String, JSONObject>>()

    /** The reports posted (kind: session, crash, start-failed, files-repaired...), oldest first. */
    fun reports() = posted("/api/report")

    /** The event batches posted, oldest first. */
    fun events() = posted("/api/ev")

    @Synchronized fun posted(path: String) = kept.filter { it.first == path }.map { it.second }

    @Synchronized override fun serve(c: Call) = when {
        c.path != "/api/report" && c.path != "/api/ev" -> notFound()
        c.method == "GET" -> answer(JSONArray(posted(c.path)))
        c.method != "POST" -> refuse(405, "POST it")
        else -> c.body?.let { kept += c.path to it; answer(JSONObject().put("ok", true)) } ?: refuse(400, "not JSON")
    }

    @Synchronized override fun clear() = kept.clear()
}
