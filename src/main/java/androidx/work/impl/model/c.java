/*
 * Wraps a query string, a RoomRawQuery and a RawWorkInfoDao_Impl as a Kotlin function of the
 * SQLiteConnection, so the connection is supplied only when invoke() runs. b picks which of three
 * static DAO methods receives all four values.
 */
package androidx.work.impl.model;

import androidx.room.RoomRawQuery;
import androidx.sqlite.SQLiteConnection;

import kotlin.jvm.functions.Function1;

public final class c implements Function1 {
    // Selects which DAO call invoke() makes
    public final int b;
    public final String c;
    public final RoomRawQuery e;
    public final RawWorkInfoDao_Impl f;

    public c(String str, RoomRawQuery roomRawQuery, RawWorkInfoDao_Impl dao, int i) {
        this.b = i;
        this.c = str;
        this.e = roomRawQuery;
        this.f = dao;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        switch (this.b) {
            case 0:
                return RawWorkInfoDao_Impl.d(this.c, this.e, this.f, (SQLiteConnection) obj);
            case 1:
                return RawWorkInfoDao_Impl.b(this.c, this.e, this.f, (SQLiteConnection) obj);
            // Every b besides 0 and 1, not only 2, reaches c.
            default:
                return RawWorkInfoDao_Impl.c(this.c, this.e, this.f, (SQLiteConnection) obj);
        }
    }
}
