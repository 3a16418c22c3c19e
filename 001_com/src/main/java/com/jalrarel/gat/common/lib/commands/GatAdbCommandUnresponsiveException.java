package com.jalrarel.gat.common.lib.commands;

/**
 * GatAdbCommand.executeAdbCommand catches this, prints it and carries on.
 */
public class GatAdbCommandUnresponsiveException extends Exception {

	/**
	 * The synthetic version UID needed for serialization as extended from
	 * {@link Exception}.
	 */
	private static final long serialVersionUID = 1L;

}
