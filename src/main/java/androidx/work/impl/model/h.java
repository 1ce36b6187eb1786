/*
 * Captures a string, a List and a WorkSpecDao_Impl, and when invoked with a SQLiteConnection
 * forwards all four to one of three static WorkSpecDao_Impl methods selected by b.
 */
package androidx.work.impl.model;

import androidx.sqlite.SQLiteConnection;

import java.util.List;

import kotlin.jvm.functions.Function1;

public final class h implements Function1 {
    // Selects which DAO call invoke() makes
    public final int b;
    public final String c;
    /**
     * Only the list reference is stored, so changes the caller makes to that list before invoke()
     * runs are seen by the DAO method.
     */
    public final List e;
    public final WorkSpecDao_Impl f;

    public h(String str, List list, WorkSpecDao_Impl dao, int i) {
        this.b = i;
        this.c = str;
        this.e = list;
        this.f = dao;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        switch (this.b) {
            case 0:
                return WorkSpecDao_Impl.K(this.c, this.e, this.f, (SQLiteConnection) obj);
            case 1:
                return WorkSpecDao_Impl.L(this.c, this.e, this.f, (SQLiteConnection) obj);
            default:
                return WorkSpecDao_Impl.M(this.c, this.e, this.f, (SQLiteConnection) obj);
        }
    }
}
