// Stands in for the published server list, https://listing.example/play/servers.json (Servers.fetch).
package dev.quadavio.stubs

import org.json.JSONArray
import org.json.JSONObject

object ServerList : Host {
    private val servers = mutableListOf<JSONObject>()

    /** Lists a server that needs no account, after those added before it. */
    @Synchronized fun add(name: String, address: String, description: String = "", tags: List<String> = emptyList()) {
        servers += JSONObject().put("name", name).put("address", address).put("description", description).put("tags", JSONArray(tags))
    }

    @Synchronized override fun serve(c: Call) = if (c.path != "/play/servers.json") notFound()
        else answer(JSONObject().put("noAccount", JSONArray(servers)))

    @Synchronized override fun clear() = servers.clear()
}
