package kd.fi.cal.common.helper;

import kd.bos.db.DB;

/**
 * Hands out new primary-key ids for the rows of one entity (or entry / detail level), one per call.
 */
public class IDGenerator {

    private final String name;

    public IDGenerator(String name) {
        this.name = name;
    }

    public long getId() {
        return DB.genLongId(name);
    }
}
