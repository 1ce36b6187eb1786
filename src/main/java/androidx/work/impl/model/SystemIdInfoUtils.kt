/*
 * Extension helpers that split a WorkGenerationalId into its workSpecId and generation and pass
 * both to the DAO's lookup or removal.
 */
package androidx.work.impl.model

inline fun SystemIdInfoDao.getSystemIdInfoFor(id: WorkGenerationalId) =
    getSystemIdInfo(id.workSpecId, id.generation)

fun SystemIdInfoDao.findSystemIdInfo(id: WorkGenerationalId) =
    getSystemIdInfoFor(id)

inline fun SystemIdInfoDao.removeSystemIdInfoFor(id: WorkGenerationalId) = removeSystemIdInfo(id.workSpecId, id.generation)

fun SystemIdInfoDao.deleteSystemIdInfo(id: WorkGenerationalId) =
    removeSystemIdInfoFor(id)
