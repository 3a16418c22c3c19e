/*
 * Validates a polling interval typed into a JFace input dialog, returning null to accept it or an
 * error message to show.
 */
package com.jalrarel.gat.profile.cputime;

import org.eclipse.jface.dialogs.IInputValidator;

public class TimeIntevalValidator implements IInputValidator {
	private final double ONEDAY = 24 * 60 * 60;

	@Override
	public String isValid(String newText) {
		long pollInterval = 0; 
		try {
			pollInterval = Long.parseLong(newText);
		} catch (NumberFormatException e) {
			return "Error: Valid input number type is long.";
		}

		// Accepts whole numbers from 1 to 86399: "60" passes, "0" and "86400" fail here, and "1.5"
		// has already failed parsing. ONEDAY is a double, so the message prints it as 86400.0.
		if (pollInterval <= 0 || pollInterval >= ONEDAY)
			return "Error: Input value should be above " + 0 + " and less than " + ONEDAY;
		return null;
	}
}
