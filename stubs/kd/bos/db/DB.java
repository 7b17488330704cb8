// Stand-in for the host platform's DB: global ids come from the same counter as ID.
package kd.bos.db;

import kd.bos.id.ID;

public final class DB {

    private DB() {
    }

    public static long[] genGlobalLongIds(int count) {
        return ID.genLongIds(count);
    }
}
