/*
 * A request data type that can produce its payload as a map.
 */
package com.zenvovo.imprivataid.cl.requestdata;

import java.util.Map;

public interface IDataPushRequestData {
    Map<String, Object> getRequestArguments();
}
