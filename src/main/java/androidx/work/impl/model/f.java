/*
 * Implements the androidx.arch Function as a two-way converter: when a is 0, apply() casts its
 * input to a List for WorkSpec.a, and for any other a it casts the input to a byte array for
 * RemoteWorkManagerClient.a.
 */
package androidx.work.impl.model;

import androidx.arch.core.util.Function;
import androidx.work.multiprocess.RemoteWorkManagerClient;

import java.util.List;

public final class f implements Function {
    // Selects which conversion apply() makes
    public final int a;

    public f(int i) {
        this.a = i;
    }

    @Override // androidx.arch.core.util.Function
    public final Object apply(Object obj) {
        switch (this.a) {
            case 0:
                return WorkSpec.a((List) obj);
            default:
                return RemoteWorkManagerClient.a((byte[]) obj);
        }
    }
}
