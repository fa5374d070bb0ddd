package com.zenvovo.imprivataid.utils.log;

import java.util.Locale;

/**
 * Workflow enumerator is used in log messages to specify workflow context
 */
public enum Workflow {
    general( "General" ),
    app( "App" ),
    permissions( "Permissions" ),
    provision( "Provision" ),
    push( "Push" ),
    error( "Error" ),
    bluetooth( "Bluetooth" ),
    storage( "Storage" ),
    ui( "UI" ),
    symantecToken( "SymantecToken" ),
    imprToken( "ImprToken" ),
    hfa( "HFA" ),
    swable( "SWABLE" ),
    crypto( "Crypto" ),
    network( "Network" ),
    log( "Logger" ),
    features( "Features" ),
    connectivity( "Connectivity" );

    // align size to longest string size
    private static int alignLength = calculateAlignLength();

    private String mVal;

    /**
     * Initializes workflow constant
     *
     * @param val workflow name that should be displayed in the log
     */
    Workflow( final String val ) {
        mVal = val;
    }

    @Override
    public String toString() {
        return mVal;
    }

    /**
     * Returns string with built in alignment for the value.
     * $$General      $$
     * $$App          $$
     * $$Permissions  $$
     * $$Provision    $$
     *
     * @return string with all spaces filled
     */
    public String toAlignedString() {
        // The longest name, "SymantecToken", has 13 characters. So "App" gets diff 10 and is
        // padded with 10 spaces.
        int diff = alignLength - mVal.length();

        StringBuilder retVal = new StringBuilder();

        retVal.append( mVal );

        // The longest names have diff 0 and need no padding. The format is only built for a
        // positive width.
        if ( diff > 0 ) {
            String template = "%0" + diff + "d";
            // Formatting 0 with width diff yields diff zeros, which become spaces. Locale.US keeps
            // those digits ASCII zeros, so the replace matches.
            retVal.append( String.format( Locale.US, template, 0 ).replace( "0", " " ) );
        }
        return retVal.toString();
    }

    /**
     * Calculates max length of workflow name.
     *
     * @return length of the longest workflow string
     */
    private static int calculateAlignLength() {
        int retVal = 0;
        for ( Workflow workflow : Workflow.values() ) {
            retVal = Math.max( retVal, workflow.toString().length() );
        }
        return retVal;
    }
}
