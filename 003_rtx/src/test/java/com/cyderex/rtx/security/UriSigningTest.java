/*
 * Checks that signing the same URI twice with the signer's seed gives equal bytes, while a plain
 * CRC32 signer over a changed URI or another seed gives different bytes.
 */
package com.cyderex.rtx.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;

/**
 * URI signing as the web layer does it: a URI signer over the seeded, cached CRC32 signer.
 */
public class UriSigningTest {

	private final RTXUriSigner signer = new DefaultUriSigner(
			new CachedSignerDecorator(new HashMap(), new SeedSignerDecorator("s3cr3t", new CRC32Signer(null))), true, 2);

	@Test
	public void sameMessageSignsTheSameAndTamperedOneDiffers() {
		byte[] signature = signer.computeSignature("page1.do?id=41", signer.getSeed());
		assertEquals("s3cr3t", signer.getSeed());
		// The second signature may come from the HashMap cache of the decorator, and it must still
		// equal the first.
		assertArrayEquals(signature, signer.computeSignature("page1.do?id=41", signer.getSeed()));
		assertFalse(Arrays.equals(signature, new CRC32Signer(null).computeSignature("page1.do?id=42", "s3cr3t")));
		assertFalse(Arrays.equals(signature, new CRC32Signer(null).computeSignature("page1.do?id=41", "other")));
	}
}
