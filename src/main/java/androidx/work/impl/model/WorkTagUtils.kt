/*
 * Inserts one WorkTag per tag, each pairing that tag with id.
 */
package androidx.work.impl.model

/**
 * An empty set inserts nothing; inserts follow the set's iteration order.
 */
fun WorkTagDao.addWorkTags(id: String, tags: Set<String>) = tags.forEach {
    insert(WorkTag(it, id))
}

fun WorkTagDao.insertWorkTags(id: String, tags: Set<String>) =
    addWorkTags(id, tags)
