/*
 * Packages a WorkDatabase, a string and a WorkManagerImpl as a Runnable so the work can run later
 * on whatever thread executes it. run() calls CancelWorkRunnable.b when b is 0 and
 * CancelWorkRunnable.e otherwise, and it returns no result.
 */
package androidx.work.impl.utils;

import androidx.work.impl.WorkDatabase;
import androidx.work.impl.WorkManagerImpl;

public final class a_2 implements Runnable {
    // Selects which cancel call run() makes
    public final int b;
    public final WorkDatabase c;
    public final String e;
    public final WorkManagerImpl f;

    public a_2(WorkDatabase workDatabase, String str, WorkManagerImpl workManagerImpl, int i) {
        this.b = i;
        this.c = workDatabase;
        this.e = str;
        this.f = workManagerImpl;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.b) {
            case 0:
                CancelWorkRunnable.b(this.c, this.e, this.f);
                return;
            default:
                CancelWorkRunnable.e(this.c, this.e, this.f);
                return;
        }
    }
}
