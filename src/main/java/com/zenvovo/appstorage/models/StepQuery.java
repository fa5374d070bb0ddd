/*
 * Holds the parameters for a step lookup, built only through the nested Builder. Each builder
 * setter returns the builder, so calls can be chained, and build copies the three values into a
 * new StepQuery that has no setters. Values that are never set stay at 0 and false.
 */
package com.zenvovo.appstorage.models;

public class StepQuery {
    private long startMill;
    private long endMill;
    private boolean all;

    /**
     * The values are copied at construction, so changing the builder after build does not alter a
     * query that was already built.
     */
    private StepQuery( Builder builder ) {
        startMill = builder.startMill;
        endMill = builder.endMill;
        all = builder.all;
    }

    public static Builder builder() {
        return Builder.newInstance();
    }

    public long getStartMill() {
        return startMill;
    }

    public long getEndMill() {
        return endMill;
    }

    public boolean isAll() {
        return all;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder( "StepQuery{" );
        sb.append( "startMill=" ).append( startMill );
        sb.append( ", endMill=" ).append( endMill );
        sb.append( ", all=" ).append( all );
        sb.append( '}' );
        return sb.toString();
    }

    public static class Builder {

        private long startMill;
        private long endMill;
        private boolean all;

        public static Builder newInstance() {
            return new Builder();
        }

        public Builder setStartMill( long startMill ) {
            this.startMill = startMill;
            return this;
        }

        public Builder setEndMill( long endMill ) {
            this.endMill = endMill;
            return this;
        }

        public Builder setAll( boolean all ) {
            this.all = all;
            return this;
        }

        /**
         * Each call returns a new StepQuery, so one builder can make several queries with
         * different settings.
         */
        public StepQuery build() {
            return new StepQuery( this );
        }
    }
}
