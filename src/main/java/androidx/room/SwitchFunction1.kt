/*
 * Packs one captured argument and a kind code into a single one-argument function object, so many
 * different callbacks share one class. Each invoke casts the captured argument and the call's
 * argument to the types that kind expects. It then forwards both to one static target and returns
 * that target's result as Any?. Callers must pair each kind with matching argument types. A
 * mismatch, or a null where a non-null type is cast, throws at the cast before the target runs.
 */
package androidx.room

import android.content.Context
import androidx.room.support.AutoClosingRoomOpenHelper
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.work.WorkQuery
import androidx.work.impl.WorkDatabase
import androidx.work.impl.utils.StatusRunnable
import com.github.shadowsocks.Core
import com.github.shadowsocks.database.Profile
import com.google.android.gms.tasks.CancellationTokenSource
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.CompletableFuture
import kotlin.jvm.internal.Ref
import kotlin.jvm.internal.TypeReference
import kotlin.reflect.KClass
import kotlin.reflect.KTypeProjection
import kotlinx.coroutines.future.FutureKt
import kotlinx.coroutines.tasks.TasksKt
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.ClassSerialDescriptorBuilder
import kotlinx.serialization.descriptors.SerialDescriptorImpl
import kotlinx.serialization.internal.ObjectSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.TripleSerializer
import kotlinx.serialization.modules.SerializersModuleCollector

/**
 * argument is fixed at construction and reused on every call. kind never changes, so one instance
 * always routes to the same target.
 */
class SwitchFunction1(val argument: Any?, val kind: Int) : (Any?) -> Any? {
    /**
     * Kinds 0 through 18 each have their own branch. Every other value, negatives included, falls
     * to the last branch, which treats argument as a KSerializer and packedArgument as a List.
     */
    override fun invoke(packedArgument: Any?): Any? = when (kind) {
        0 -> AmbiguousColumnResolver.c(
            argument as Ref.ObjectRef<*>,
            packedArgument as List<*>,
        )
        1 -> CoroutinesRoom.Companion.a(
            argument as Callable<*>,
            packedArgument as SQLiteConnection,
        )
        2 -> RoomConnectionManager.a(
            argument as RoomConnectionManager,
            packedArgument as SupportSQLiteDatabase,
        )
        3 -> RoomDatabase.c(
            argument as RoomDatabase,
            packedArgument as DatabaseConfiguration,
        )
        4 -> RoomDatabase.a(
            argument as Function0<*>,
            packedArgument as SQLiteConnection,
        )
        5 -> RoomSQLiteQuery.a(
            argument as RoomSQLiteQuery,
            packedArgument as SQLiteStatement,
        )
        6 -> AutoClosingRoomOpenHelper.AutoClosingSupportSQLiteDatabase.d(
            argument as Locale,
            packedArgument as SupportSQLiteDatabase,
        )
        // Kinds 7 to 9 share StatusRunnable and a WorkDatabase call argument; they differ only in
        // whether the captured value is a UUID, a WorkQuery or a List.
        7 -> StatusRunnable.f(
            argument as UUID,
            packedArgument as WorkDatabase,
        )
        8 -> StatusRunnable.c(
            argument as WorkQuery,
            packedArgument as WorkDatabase,
        )
        9 -> StatusRunnable.d(
            argument as List<*>,
            packedArgument as WorkDatabase,
        )
        10 -> Core.f(
            argument as KClass<*>,
            packedArgument as Context,
        )
        11 -> Profile.Companion.a(
            argument as Profile,
            packedArgument as MatchResult,
        )
        12 -> TypeReference.a(
            argument as TypeReference,
            packedArgument as KTypeProjection,
        )
        // Kinds 13 and 14 take the call argument as a Throwable, paired with the captured
        // CompletableFuture or CancellationTokenSource.
        13 -> FutureKt.a(
            argument as CompletableFuture<*>,
            packedArgument as Throwable,
        )
        14 -> TasksKt.c(
            argument as CancellationTokenSource,
            packedArgument as Throwable,
        )
        // The call argument must be a boxed Int. It is unboxed before the call, so a null or
        // non-Int value throws here.
        15 -> {
            val intValue = packedArgument as Int
            SerialDescriptorImpl.b(argument as SerialDescriptorImpl, intValue)
        }
        16 -> ObjectSerializer.a(
            argument as ObjectSerializer<*>,
            packedArgument as ClassSerialDescriptorBuilder,
        )
        // Same Int unboxing as kind 15, with a PluginGeneratedSerialDescriptor as the captured
        // value.
        17 -> {
            val intValue = packedArgument as Int
            PluginGeneratedSerialDescriptor.a(argument as PluginGeneratedSerialDescriptor, intValue)
        }
        18 -> TripleSerializer.a(
            argument as TripleSerializer<*, *, *>,
            packedArgument as ClassSerialDescriptorBuilder,
        )
        else -> SerializersModuleCollector.DefaultImpls.a(
            argument as KSerializer<*>,
            packedArgument as List<*>,
        )
    }
}
