package com.cyderex.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyderex.rtx.security.RTXSigner;
import com.cyderex.struts.RequestSignatureBuilder;
import com.cyderex.struts.Signatures;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

public class PagesTest {

	@Test
	public void thePageIsComputedAndRenderedAndATamperedParameterIsRefused() throws Exception {
		RTXSigner signer = ExampleServer.rtx().getModelService().getNavigationSecurityConfig().getDigestSigner();
		String query = "?page1.item=42";
		String signature = Signatures.toString(signer.computeSignature(query, signer.getSeed()));
		HttpURLConnection page = open("/page1.do" + query + "&sig=" + signature);
		assertEquals(200, page.getResponseCode());
		String html;
		try (InputStream in = page.getInputStream()) {
			html = IOUtils.toString(in, "UTF-8");
		}
		assertTrue(html, html.matches("(?s).*href=\"example\\.css(;jsessionid=[^?]*)?\\?fp=.*"));
		assertTrue(html, html.contains("Window: page1") && html.contains("Item given: true"));
		assertTrue(html, html.matches("(?s).*var linkInfos = \\{\"page1\":\\{\"ln1\":\\[[^\\]]*\"page1\\.item\".*"));
		String hash = Signatures.toString(new RequestSignatureBuilder(signer).getTokenSignature("page1.item", "42"));
		assertTrue(html, html.contains("var linkData = {\"page1\":{\"page1.item\":{\"value\":\"42\",\"hash\":\"" + hash + "\"}}};"));
		// the handler and the script in the body are collected into the script at the end
		assertFalse(html, html.contains("onclick="));
		assertTrue(html, html.matches("(?s).*<script>.*_byId\\(\"wrid[^\"]*\"\\)\\.onclick = function\\(event\\) \\{ alert.*var linkInfos.*</script>.*"));
		assertEquals(403, open("/page1.do?page1.item=43&sig=" + signature).getResponseCode());
		// an entry request carries no parameter to sign
		assertEquals(200, open("/page1.do").getResponseCode());
	}

	private static HttpURLConnection open(String path) throws Exception {
		return (HttpURLConnection) new URL(ExampleServer.baseURL() + path).openConnection();
	}
}
