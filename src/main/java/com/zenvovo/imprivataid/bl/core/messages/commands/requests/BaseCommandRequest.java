/*
 * Abstract marker type for command requests, adding nothing to BaseCommand.
 */
package com.zenvovo.imprivataid.bl.core.messages.commands.requests;

import com.zenvovo.imprivataid.bl.core.messages.commands.BaseCommand;

public abstract class BaseCommandRequest extends BaseCommand {
}
