/*
 * Contract for responses that serialize themselves into an unsigned byte list.
 */
package com.zenvovo.imprivataid.bl.core.messages;

import java.util.List;

import net.sourceforge.juint.UInt8;

public interface IMessageResponse {
    List<UInt8> toBytes();
}
