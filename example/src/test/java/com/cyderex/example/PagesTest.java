package com.cyderex.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyderex.rtx.security.RTXSigner;
import com.cyderex.struts.RequestSignatureBuilder;
import com.cyderex.struts.Signatures;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
		assertTrue(html, html.matches("(?s).*var linkInfos = \\{\"page1\":\\{.*\"ln1\":\\[[^\\]]*\"page1\\.item\".*"));
		String hash = Signatures.toString(new RequestSignatureBuilder(signer).getTokenSignature("page1.item", "42"));
		assertTrue(html, html.contains("var linkData = {\"page1\":{\"page1.item\":{\"value\":\"42\",\"hash\":\"" + hash + "\"}}};"));
		// the handler and the script in the body are collected into the script at the end
		assertFalse(html, html.contains("onclick="));
		assertTrue(html, html.matches("(?s).*<script>.*_byId\\(\"wrid[^\"]*\"\\)\\.onclick = function\\(event\\) \\{ alert.*var linkInfos.*</script>.*"));
		assertEquals(403, open("/page1.do?page1.item=43&sig=" + signature).getResponseCode());
		// an entry request carries no parameter to sign
		assertEquals(200, open("/page1.do").getResponseCode());
	}

	@Test
	public void aClientFollowsALinkWithWhatThePageGaveItAndAChangedValueIsRefused() throws Exception {
		for (String item : new String[] {"7", "8"}) {
			String page2 = get(follow(page1(item, null), "ln1", "page2.do"), null);
			assertTrue(page2, page2.contains("Window: page2") && page2.contains("Item: " + item));
		}
		String changed = follow(page1("7", null), "ln1", "page2.do").replace("page1.item=7", "page1.item=8");
		assertEquals(403, open(changed).getResponseCode());
	}

	@Test
	public void aLinkOpensPage2AsAHeldSubContextAndAnotherClosesItBackToPage1() throws Exception {
		HttpURLConnection entry = open("/page1.do");
		assertEquals(200, entry.getResponseCode());
		String session = entry.getHeaderField("Set-Cookie").split(";")[0];
		String page2 = get(follow(page1("7", session), "ln2", "page2.do"), session);
		assertTrue(page2, page2.contains("Window: page2") && page2.contains("Item: 7"));
		assertTrue(page2, page2.matches("(?s).*\\{\"page2\":\\{\"hold\":\\{\"value\":\"\\d+\",\"hash\":\"\"}}}.*"));
		// ln3 carries only the held state id: page1's item comes back from the held sub-context
		String page1 = get(follow(page2, "ln3", "page1.do"), session);
		assertTrue(page1, page1.contains("Window: page1") && page1.contains("Item given: true"));
		assertTrue(page1, page1.contains("{\"page1\":{\"page1.item\":{\"value\":\"7\""));
	}

	@Test
	public void anErrorLeadsToTheModelsErrorPage() throws Exception {
		// an unknown held state: the runtime's error "Invalid held state identifier"
		assertTrue(get(redirect("/page1.do?hold=999999", null), null).contains("<title>error</title>"));
	}

	@Test
	public void aProtectedPageOpensForAUserWhoseGroupOpensItsModuleAndLeadsOthersToTheModelsLoginPage() throws Exception {
		assertTrue(get(redirect("/page5.do", null), null).contains("<title>login</title>"));
		// a user logs in in a web session through a protected operation's Authorization
		String member = SessionsTest.cookie(SessionsTest.postNote(SessionsTest.user("mia", "notes", "page5"), "member"));
		assertTrue(get("/page5.do", member).contains("Members only."));
		String writer = SessionsTest.cookie(SessionsTest.postNote(SessionsTest.user("walt", "notes"), "writer"));
		assertEquals("/login.do", redirect("/page5.do", writer));
		// their notes in the volatile database go with their web sessions, as other tests begin it anew
		SessionsTest.end(member);
		SessionsTest.end(writer);
		SessionsTest.idle(ExampleServer.rtx());
	}

	/** The path within the example that the page at path redirects to, in the session of the cookie when it is not null. */
	private static String redirect(String path, String session) throws Exception {
		HttpURLConnection page = open(path);
		if (session != null) {
			page.setRequestProperty("Cookie", session);
		}
		page.setInstanceFollowRedirects(false);
		assertEquals(302, page.getResponseCode());
		return page.getHeaderField("Location").replaceFirst(".*/example", "");
	}

	/** page1 with its item signed as the server signs a URL. */
	private static String page1(String item, String session) throws Exception {
		RTXSigner signer = ExampleServer.rtx().getModelService().getNavigationSecurityConfig().getDigestSigner();
		String query = "?page1.item=" + item;
		return get("/page1.do" + query + "&sig=" + Signatures.toString(signer.computeSignature(query, signer.getSeed())), session);
	}

	/**
	 * The path that follows the link as a client does from the page's link infos and link data
	 * only: the link id, then each listed parameter with the value the link data give, and the
	 * value's hash, if any, as "sig".
	 */
	@SuppressWarnings("unchecked")
	private static String follow(String html, String link, String target) throws Exception {
		String page = html.replaceFirst("(?s).*<title>(\\w+)</title>.*", "$1");
		StringBuilder path = new StringBuilder("/").append(target).append("?link=").append(link);
		Map<String, Object> data = (Map<String, Object>) json(html, "linkData").get(page);
		for (String param : (List<String>) ((Map<String, Object>) json(html, "linkInfos").get(page)).get(link)) {
			Map<String, String> value = (Map<String, String>) data.get(param);
			if (value != null) {
				path.append('&').append(param).append('=').append(URLEncoder.encode(value.get("value"), "UTF-8"));
				if (!value.get("hash").isEmpty()) {
					path.append("&sig=").append(value.get("hash"));
				}
			}
		}
		return path.toString();
	}

	private static Map<String, Object> json(String html, String var) throws Exception {
		Matcher matcher = Pattern.compile("var " + var + " = (.*);").matcher(html);
		assertTrue(html, matcher.find());
		return new ObjectMapper().readValue(matcher.group(1), Map.class);
	}

	/** The page at path, in the session of the cookie when it is not null. */
	private static String get(String path, String session) throws Exception {
		HttpURLConnection connection = open(path);
		if (session != null) {
			connection.setRequestProperty("Cookie", session);
		}
		assertEquals(200, connection.getResponseCode());
		return ExampleServer.body(connection);
	}

	private static HttpURLConnection open(String path) throws Exception {
		return (HttpURLConnection) new URL(ExampleServer.baseURL() + path).openConnection();
	}
}
