/*
 * Callback interface reporting a transaction's progress, with a JSON response, and its completion.
 */
package com.fenvarel.mvip;

import org.json.JSONObject;

public interface TransactionListener {
  public void onTransactionProgress(MVIPException exception, JSONObject response);

  public void onTransactionCompleted(MVIPException exception);
}
