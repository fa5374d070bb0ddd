/*
 * Three-valued influence classification: positive, negative or neutral.
 */
package com.zenvovo.imprivataid.bl;

public enum InfluenceType {

    positive,
    negative,
    neutral

}
