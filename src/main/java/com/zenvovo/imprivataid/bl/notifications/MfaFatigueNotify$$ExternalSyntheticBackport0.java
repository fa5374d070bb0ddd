/*
 * An empty final class in the notifications package with no fields or methods.
 */
package com.zenvovo.imprivataid.bl.notifications;

public final class MfaFatigueNotify$$ExternalSyntheticBackport0 {
}
