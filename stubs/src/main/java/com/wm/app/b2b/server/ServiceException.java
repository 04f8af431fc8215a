// Stands in for webMethods Integration Server: com.wm.app.b2b.server.ServiceException.
package com.wm.app.b2b.server;

public class ServiceException extends Exception {
	public ServiceException(String message) {
		super(message);
	}

	public ServiceException(Throwable cause) {
		super(cause);
	}
}
