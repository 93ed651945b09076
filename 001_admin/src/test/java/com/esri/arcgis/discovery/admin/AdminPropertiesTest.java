package com.esri.arcgis.discovery.admin;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The code asks AdminProperties for its settings under hidden keys, which are all "";
 * its callers parse the answer as a long or an int (timeouts, lock waits, limits, version).
 */
public class AdminPropertiesTest {

	@Test
	public void theKeyTheCodeAsksForAnswersAPositiveNumberEveryCallerParses() {
		// Some callers parse the value as a long and others as an int, so it must pass both
		// parses.
		String value = AdminProperties.get("");
		assertNotNull(value);
		assertTrue(Long.parseLong(value) > 0);
		// parseInt throws for values beyond the int range, so this also keeps the value within
		// int.
		assertTrue(Integer.parseInt(value) > 0);
	}
}
