package com.norvelia.dao;

import android.database.sqlite.SQLiteDatabase;

/**
 * Base of the DAOs: the open database their queries run on, set by the subclass constructor.
 */
public abstract class AbstractDao {

    /**
     * This class neither opens nor closes it; that stays with the subclass.
     */
    protected SQLiteDatabase db;
}
