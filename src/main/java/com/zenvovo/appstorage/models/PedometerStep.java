/*
 * Maps one step reading to the ORMLite table "Step", holding a database-generated integer id, a
 * step count and a long timestamp. The empty constructor lets ORMLite build objects from rows,
 * while the two-argument constructor creates a reading to save and leaves the id for the database
 * to assign.
 */
package com.zenvovo.appstorage.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable( tableName = "Step" )
public class PedometerStep {

    private static final String ID_FIELD_NAME = "Id";
    private static final String COUNTER_STEPS_FIELD_NAME = "CountedSteps";
    /**
     * Public because the DAO uses this column name to sort and filter readings by time.
     */
    public static final String TIMESTAMP_FIELD_NAME = "Timestamp";

    @DatabaseField( generatedId = true, columnName = ID_FIELD_NAME )
    protected int id;

    @DatabaseField( columnName = COUNTER_STEPS_FIELD_NAME )
    protected int countedSteps;

    @DatabaseField( columnName = TIMESTAMP_FIELD_NAME )
    protected long timestamp;

    public int getCountedSteps() {
        return countedSteps;
    }

    public PedometerStep() {

    }

    public long getTimestamp() {
        return timestamp;
    }

    public PedometerStep( int countedSteps, long timestamp ) {
        this.countedSteps = countedSteps;
        this.timestamp = timestamp;
    }


}
