/*
 * Operations a WatchService hands out from getService, through its Proxy, to set up server or
 * watch views and command handlers.
 */
package com.lansalor.lib;

import org.midaza.Component;
import org.midaza.lib.Observer;

public interface WatchActions {

	public ServerControl initServer(Component component);

	public CommandHandler createCommandHandler(Component component, CommandHandler.Output out);

	public ServerControl initWatch(Observer observer, String defaultView, Component component);

	public void initServerWatch(Observer observer, Component component);

}
