/*
 * Holds two untyped values and a selector, so one no-argument Kotlin function can stand in for
 * seven unrelated calls, from CancelWorkRunnable and StatusRunnable to kotlinx.serialization
 * serializers and JSON name helpers. Nothing is cast at construction; invoke() casts c and e to
 * the types the chosen case needs and returns that call's result.
 */
package androidx.work.impl.utils;

import androidx.work.impl.WorkDatabase;
import androidx.work.impl.WorkManagerImpl;

import java.util.UUID;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import kotlinx.serialization.SealedClassSerializer;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.internal.EnumSerializer;
import kotlinx.serialization.internal.ObjectSerializer;
import kotlinx.serialization.json.Json;
import kotlinx.serialization.json.JsonNamingStrategy;
import kotlinx.serialization.json.internal.JsonNamesMapKt;

public final class c implements Function0 {
    // Selects which call invoke() makes and how c and e are cast
    public final int b;
    public final Object c;
    public final Object e;

    /**
     * Callers must match the values to b. For b = 3, c must be an EnumSerializer and e a String,
     * or a non-null value of another type makes invoke() throw ClassCastException.
     */
    public c(Object obj, Object obj2, int i) {
        this.b = i;
        this.c = obj;
        this.e = obj2;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        switch (this.b) {
            case 0:
                return CancelWorkRunnable.c((WorkManagerImpl) this.c, (UUID) this.e);
            case 1:
                return StatusRunnable.e((Function1) this.c, (WorkDatabase) this.e);
            case 2:
                return SealedClassSerializer.c((String) this.c, (SealedClassSerializer) this.e);
            case 3:
                return EnumSerializer.a((EnumSerializer) this.c, (String) this.e);
            case 4:
                return ObjectSerializer.b((String) this.c, (ObjectSerializer) this.e);
            case 5:
                return JsonNamesMapKt.a((SerialDescriptor) this.c, (Json) this.e);
            // Every b from 6 upward, and any negative b, takes this branch.
            default:
                return JsonNamesMapKt.b((SerialDescriptor) this.c, (JsonNamingStrategy) this.e);
        }
    }
}
