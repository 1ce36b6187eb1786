/*
 * Carries a string and a long into a Kotlin function of the SQLiteConnection; invoke() forwards
 * them to WorkSpecDao_Impl.s, y or w according to b.
 */
package androidx.work.impl.model;

import androidx.sqlite.SQLiteConnection;

import kotlin.jvm.functions.Function1;

public final class j_2 implements Function1 {
    // Selects which DAO call invoke() makes
    public final int b;
    public final long c;
    public final String e;

    /**
     * The constructor takes the selector first and the long last, while the fields keep the long
     * in c and the string in e.
     */
    public j_2(int i, String str, long j) {
        this.b = i;
        this.c = j;
        this.e = str;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        int i = this.b;
        String str = this.e;
        long j = this.c;
        SQLiteConnection connection = (SQLiteConnection) obj;
        switch (i) {
            case 0:
                return WorkSpecDao_Impl.s(str, j, connection);
            case 1:
                return WorkSpecDao_Impl.y(str, j, connection);
            default:
                return WorkSpecDao_Impl.w(str, j, connection);
        }
    }
}
