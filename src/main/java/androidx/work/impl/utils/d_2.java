/*
 * Turns a single object into a Callable whose call() dispatches on b: 0 casts c to IdGenerator, 1
 * to CrashlyticsCore, and any other value to FirebaseInstallations, and each is passed to that
 * class's static method.
 */
package androidx.work.impl.utils;

import com.google.firebase.crashlytics.internal.common.CrashlyticsCore;
import com.google.firebase.installations.FirebaseInstallations;

import java.util.concurrent.Callable;

public final class d_2 implements Callable {
    // Selects which call call() makes and how c is cast
    public final int b;
    public final Object c;

    public d_2(Object obj, int i) {
        this.b = i;
        this.c = obj;
    }

    @Override // java.util.concurrent.Callable
    public final Object call() {
        switch (this.b) {
            case 0:
                return IdGenerator.b((IdGenerator) this.c);
            case 1:
                return CrashlyticsCore.b((CrashlyticsCore) this.c);
            default:
                return FirebaseInstallations.a((FirebaseInstallations) this.c);
        }
    }
}
