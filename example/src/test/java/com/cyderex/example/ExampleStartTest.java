package com.cyderex.example;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class ExampleStartTest {

	@Test
	public void theStartHandsTheRuntimeToTheHandlers() throws Exception {
		assertNotNull(ExampleServer.rtx().getLocalizationService());
	}
}
