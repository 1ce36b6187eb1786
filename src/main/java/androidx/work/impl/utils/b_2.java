/*
 * Defers one of two CancelWorkRunnable calls on a WorkManagerImpl and a string as a no-argument
 * Kotlin function, and invoke() returns that call's result.
 */
package androidx.work.impl.utils;

import androidx.work.impl.WorkManagerImpl;

import kotlin.jvm.functions.Function0;

public final class b_2 implements Function0 {
    // Selects which cancel call invoke() makes; set by the constructor used
    public final int b;
    public final WorkManagerImpl e;
    public final String c;

    public b_2(WorkManagerImpl workManagerImpl, String str) {
        this.b = 0;
        this.e = workManagerImpl;
        this.c = str;
    }

    /**
     * Takes the same values as the first constructor in swapped order; the order alone sets b to
     * 1, which routes invoke() to CancelWorkRunnable.a.
     */
    public b_2(String str, WorkManagerImpl workManagerImpl) {
        this.b = 1;
        this.c = str;
        this.e = workManagerImpl;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        switch (this.b) {
            case 0:
                return CancelWorkRunnable.h(this.e, this.c);
            default:
                return CancelWorkRunnable.a(this.e, this.c);
        }
    }
}
