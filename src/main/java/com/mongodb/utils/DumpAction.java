/*
 * Pairs an action string with a REST log entry.
 */
package com.mongodb.utils;

public class DumpAction {
	public String action;
	public RESTLogEntry entry;

	public DumpAction(String _action, RESTLogEntry _entry) {
		this.action = _action;
		this.entry = _entry;
	}

	public DumpAction() {
		
	}
}
