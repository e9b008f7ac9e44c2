/*
 * Stand-in for the app's updates database, which no registry serves in a form that fits: it keeps
 * the updates and the JSON values of each scope in memory. updateDao() gives its DAO.
 */
package expo.modules.updates.db

import unnamed.UpdateRecord

class UpdatesDatabase {
    private val dao = UpdatesDao()

    fun updateDao(): UpdatesDao = dao
}

class UpdatesDao {
    private val updates = LinkedHashMap<String, UpdateRecord>()
    private val jsonData = HashMap<Pair<String, String>, String>()

    /** Stores the update unless one with its id is stored already. */
    fun insertUpdate(update: UpdateRecord) {
        updates.putIfAbsent(update.id, update.copy())
    }

    fun loadUpdate(id: String): UpdateRecord? = updates[id]?.copy()

    fun setCommitTime(update: UpdateRecord, commitTime: Long) {
        updates.computeIfPresent(update.id) { _, stored -> stored.copy(commitTime = commitTime) }
    }

    fun setJsonData(key: String, value: String, scopeKey: String) {
        jsonData[key to scopeKey] = value
    }

    fun loadJsonData(key: String, scopeKey: String): String? = jsonData[key to scopeKey]
}
