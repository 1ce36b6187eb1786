/*
 * Pairs a WorkSpecDao_Impl with one WorkSpec so the pair can later run against the
 * SQLiteConnection handed to invoke(). The call goes to WorkSpecDao_Impl.b when b is 0 and to t
 * otherwise.
 */
package androidx.work.impl.model;

import androidx.sqlite.SQLiteConnection;

import kotlin.jvm.functions.Function1;

public final class i_2 implements Function1 {
    // Selects which DAO call invoke() makes
    public final int b;
    public final WorkSpecDao_Impl c;
    public final WorkSpec e;

    public i_2(WorkSpecDao_Impl dao, WorkSpec workSpec, int i) {
        this.b = i;
        this.c = dao;
        this.e = workSpec;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        int i = this.b;
        WorkSpec workSpec = this.e;
        WorkSpecDao_Impl dao = this.c;
        // The cast runs before the switch, so a wrong argument type fails whichever case b
        // selects.
        SQLiteConnection connection = (SQLiteConnection) obj;
        switch (i) {
            case 0:
                return WorkSpecDao_Impl.b(dao, workSpec, connection);
            default:
                return WorkSpecDao_Impl.t(dao, workSpec, connection);
        }
    }
}
