package com.fenvarel.mvip.vault;

import android.content.Context;

import com.fenvarel.mvip.CredentialInterface;
import com.fenvarel.mvip.MVIPException;

import java.util.ArrayList;

public interface VaultInterface {


  /**
   * <pre>
   * Purpose: deletes the credential from the store
   *
   * Parameters: credential id
   * </pre>
   *
   */
  public boolean deleteCredential(String credentialId) throws MVIPException;

  /**
   * <pre>
   * Purpose: deletes the credential from the store
   *
   * Parameters: credential id, app context
   * </pre>
   *
   */
  public boolean deleteCredential(String credentialId, Context appContext) throws MVIPException;


  /**
   * <pre>
   * Purpose: puts the list of credentials in the store
   *
   * Parameters: list of credentials
   * </pre>
   *
   */
  public boolean storeCredential(ArrayList<CredentialInterface> credentials) throws MVIPException;

  /**
   * <pre>
   * Purpose: puts the list of credentials in the store
   *
   * Parameters: list of credentials and application context
   * </pre>
   *
   */
  public boolean storeCredential(ArrayList<CredentialInterface> credentials, Context context) throws MVIPException;

  /**
   * <pre>
   * Purpose: retrieves the specific credential from vault
   *
   * Parameter: credential id
   * </pre>
   *
   */
  public ArrayList<CredentialInterface> retrieveCredential(String credentialId) throws MVIPException;

  /**
   * <pre>
   * Purpose: retrieves the specific credential from vault
   *
   * Parameter: credential id, application context
   * </pre>
   *
   */
  public ArrayList<CredentialInterface> retrieveCredential(String credentialId, Context context) throws MVIPException;

}
