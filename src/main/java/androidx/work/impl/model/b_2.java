/*
 * Adapts a RawWorkInfoDao_Impl and a SQLiteConnection, both fixed at construction, into a Kotlin
 * one-argument function. Each invoke() passes its ArrayMap to one of two static DAO methods chosen
 * by b.
 */
package androidx.work.impl.model;

import androidx.collection.ArrayMap;
import androidx.sqlite.SQLiteConnection;

import kotlin.jvm.functions.Function1;

public final class b_2 implements Function1 {
    // Selects which DAO call invoke() makes
    public final int b;
    public final RawWorkInfoDao_Impl c;
    public final SQLiteConnection e;

    public b_2(RawWorkInfoDao_Impl dao, SQLiteConnection connection, int i) {
        this.b = i;
        this.c = dao;
        this.e = connection;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        switch (this.b) {
            case 0:
                return RawWorkInfoDao_Impl.e(this.c, this.e, (ArrayMap) obj);
            // Any b other than 0 lands here, so only 0 selects e.
            default:
                return RawWorkInfoDao_Impl.a(this.c, this.e, (ArrayMap) obj);
        }
    }
}
