// Stands in for the host's BaseRepositoryCommand: a command run with a context.
package info.magnolia.commands.impl;

import info.magnolia.context.Context;

public abstract class BaseRepositoryCommand {

    public abstract boolean execute(Context context) throws Exception;
}
