/*
 * Holds two captured values and a kind code in one one-argument function object. On invoke it
 * casts them, together with the call argument, to the types that kind needs and forwards all three
 * to one static target. Kinds 0 to 9 pair a DAO or plain values with an SQLiteConnection. The
 * remaining kinds take a Profile, an uncast value or a Throwable. A wrong type at any cast throws
 * before the target is reached.
 */
package androidx.work.impl.model

import androidx.constraintlayout.motion.widget.a_2
import androidx.sqlite.SQLiteConnection
import androidx.work.Data
import androidx.work.WorkInfo
import com.github.shadowsocks.database.KeyValuePair
import com.github.shadowsocks.database.KeyValuePair_Dao_Impl
import com.github.shadowsocks.database.KeyValuePair_Dao_PublicDatabase_Impl
import com.github.shadowsocks.database.Profile
import com.github.shadowsocks.subscription.SubscriptionService
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.concurrent.CompletableFuture
import kotlin.jvm.internal.Ref
import kotlin.sequences.`SequencesKt___SequencesKt$minus$1`
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.android.HandlerContext
import kotlinx.coroutines.future.FutureKt

/**
 * first and second are set once and shared by every call; kind fixes the branch for the life of
 * the instance.
 */
class WorkModelFunction1(
    val first: Any?,
    val second: Any?,
    val kind: Int,
) : (Any?) -> Any? {
    /**
     * The call argument is an SQLiteConnection for kinds 0 to 9. After that it is a Profile, an
     * uncast value or a Throwable. Every kind outside 0 to 12 takes the final branch, with a
     * CompletableFuture and a Deferred.
     */
    override fun invoke(statement: Any?): Any? = when (kind) {
        0 -> DependencyDao_Impl.b(
            first as DependencyDao_Impl,
            second as Dependency,
            statement as SQLiteConnection,
        )
        1 -> PreferenceDao_Impl.c(
            first as PreferenceDao_Impl,
            second as Preference,
            statement as SQLiteConnection,
        )
        2 -> SystemIdInfoDao_Impl.e(
            first as SystemIdInfoDao_Impl,
            second as SystemIdInfo,
            statement as SQLiteConnection,
        )
        3 -> WorkNameDao_Impl.c(
            first as WorkNameDao_Impl,
            second as WorkName,
            statement as SQLiteConnection,
        )
        4 -> WorkProgressDao_Impl.d(
            first as WorkProgressDao_Impl,
            second as WorkProgress,
            statement as SQLiteConnection,
        )
        // Kinds 5 and 6 capture plain values instead of a DAO instance: a Data or a
        // WorkInfo.State, plus a String.
        5 -> WorkSpecDao_Impl.R(
            first as Data,
            second as String,
            statement as SQLiteConnection,
        )
        6 -> WorkSpecDao_Impl.d(
            first as WorkInfo.State,
            second as String,
            statement as SQLiteConnection,
        )
        7 -> WorkTagDao_Impl.a(
            first as WorkTagDao_Impl,
            second as WorkTag,
            statement as SQLiteConnection,
        )
        8 -> KeyValuePair_Dao_Impl.b(
            first as KeyValuePair_Dao_Impl,
            second as KeyValuePair,
            statement as SQLiteConnection,
        )
        9 -> KeyValuePair_Dao_PublicDatabase_Impl.c(
            first as KeyValuePair_Dao_PublicDatabase_Impl,
            second as KeyValuePair,
            statement as SQLiteConnection,
        )
        10 -> SubscriptionService.c(
            first as LinkedHashMap<*, *>,
            second as LinkedHashSet<*>,
            statement as Profile,
        )
        // second and the call argument pass through without casts, so any value, null included,
        // reaches the target; only first must be a Ref.BooleanRef.
        11 -> `SequencesKt___SequencesKt$minus$1`.a(
            first as Ref.BooleanRef,
            second,
            statement,
        )
        12 -> HandlerContext.c(
            first as HandlerContext,
            second as a_2,
            statement as Throwable,
        )
        else -> FutureKt.b(
            first as CompletableFuture<*>,
            second as Deferred<*>,
            statement as Throwable,
        )
    }
}
