/*
 * Captures a WorkSpecDao_Impl and a SQLiteConnection, and each invoke() hands its ArrayMap,
 * together with them, to WorkSpecDao_Impl.q when b is 0 or to n for any other value.
 */
package androidx.work.impl.model;

import androidx.collection.ArrayMap;
import androidx.sqlite.SQLiteConnection;

import kotlin.jvm.functions.Function1;

public final class k_2 implements Function1 {
    // Selects which DAO call invoke() makes
    public final int b;
    public final WorkSpecDao_Impl c;
    public final SQLiteConnection e;

    public k_2(WorkSpecDao_Impl dao, SQLiteConnection connection, int i) {
        this.b = i;
        this.c = dao;
        this.e = connection;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        switch (this.b) {
            case 0:
                return WorkSpecDao_Impl.q(this.c, this.e, (ArrayMap) obj);
            default:
                return WorkSpecDao_Impl.n(this.c, this.e, (ArrayMap) obj);
        }
    }
}
