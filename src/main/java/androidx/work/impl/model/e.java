/*
 * Holds a string and an int for a later call on a SQLiteConnection, sending them to a
 * SystemIdInfoDao_Impl or WorkSpecDao_Impl static method chosen by b.
 */
package androidx.work.impl.model;

import androidx.sqlite.SQLiteConnection;

import kotlin.jvm.functions.Function1;

public final class e implements Function1 {
    // Selects which DAO call invoke() makes
    public final int b;
    public final int e;
    public final String c;

    public e(String str, int i, int i2) {
        this.b = i2;
        this.c = str;
        this.e = i;
    }

    /**
     * This overload fixes b at 2, so invoke() always reaches WorkSpecDao_Impl.f; its parameters
     * come int first, then string.
     */
    public e(int i, String str) {
        this.b = 2;
        this.e = i;
        this.c = str;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        switch (this.b) {
            case 0:
                return SystemIdInfoDao_Impl.a(this.c, this.e, (SQLiteConnection) obj);
            case 1:
                return SystemIdInfoDao_Impl.d(this.c, this.e, (SQLiteConnection) obj);
            case 2:
                return WorkSpecDao_Impl.f(this.c, this.e, (SQLiteConnection) obj);
            default:
                return WorkSpecDao_Impl.A(this.c, this.e, (SQLiteConnection) obj);
        }
    }
}
