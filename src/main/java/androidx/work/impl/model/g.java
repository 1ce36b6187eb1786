/*
 * Binds a string and a WorkSpecDao_Impl into a Kotlin function of the SQLiteConnection. invoke()
 * passes the three to one of seven static WorkSpecDao_Impl methods chosen by b.
 */
package androidx.work.impl.model;

import androidx.sqlite.SQLiteConnection;

import kotlin.jvm.functions.Function1;

public final class g implements Function1 {
    // Selects which DAO call invoke() makes
    public final int b;
    public final String c;
    public final WorkSpecDao_Impl e;

    public g(String str, WorkSpecDao_Impl dao, int i) {
        this.b = i;
        this.c = str;
        this.e = dao;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        // Cases 0 to 5 each map to one method, and every case casts the argument, so an input of
        // another non-null type throws ClassCastException.
        switch (this.b) {
            case 0:
                return WorkSpecDao_Impl.N(this.c, this.e, (SQLiteConnection) obj);
            case 1:
                return WorkSpecDao_Impl.G(this.c, this.e, (SQLiteConnection) obj);
            case 2:
                return WorkSpecDao_Impl.Q(this.c, this.e, (SQLiteConnection) obj);
            case 3:
                return WorkSpecDao_Impl.P(this.c, this.e, (SQLiteConnection) obj);
            case 4:
                return WorkSpecDao_Impl.J(this.c, this.e, (SQLiteConnection) obj);
            case 5:
                return WorkSpecDao_Impl.m(this.c, this.e, (SQLiteConnection) obj);
            // Any b outside 0 to 5, including negative values, falls to S.
            default:
                return WorkSpecDao_Impl.S(this.c, this.e, (SQLiteConnection) obj);
        }
    }
}
