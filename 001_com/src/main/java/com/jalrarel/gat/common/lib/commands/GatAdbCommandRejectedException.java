/*
 * Checked exception that carries the adb server's FAIL text, or the unexpected four-byte status
 * itself, from a rejected request.
 */
package com.jalrarel.gat.common.lib.commands;

/**
 * Thrown when the adb server answers FAIL to a request. GatAdbCommand.executeAdbCommand catches
 * this, prints it and carries on.
 */
public class GatAdbCommandRejectedException extends Exception {

	private static final long serialVersionUID = 1L;

	public GatAdbCommandRejectedException(String message) {
		super(message);
	}
}
