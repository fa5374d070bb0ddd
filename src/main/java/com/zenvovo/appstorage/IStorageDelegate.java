/*
 * Combines the crypto, IMSY token and IMPR signing operation interfaces into the single delegate
 * type that AppStorage holds.
 */
package com.zenvovo.appstorage;

import com.zenvovo.common.interfaces.ICryptoOperations;
import com.zenvovo.common.interfaces.IImprSignOperations;
import com.zenvovo.common.interfaces.IImsyTokenOperations;

public interface IStorageDelegate extends ICryptoOperations, IImsyTokenOperations, IImprSignOperations {

}
