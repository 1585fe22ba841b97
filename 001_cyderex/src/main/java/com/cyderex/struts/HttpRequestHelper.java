package com.cyderex.struts;

import java.io.File;
import java.io.Serializable;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import org.apache.commons.codec.DecoderException;

/**
 * Request helper shared by the handlers through the servlet-context attribute
 * "com.cyderex.struts.HTTP_REQUEST_HELPER".
 */
public class HttpRequestHelper {

	private static final String VIRTUAL_FILES_KEY = "com.cyderex.struts.VIRTUAL_FILES";

	/**
	 * The parameters of a query string such as "a=1&amp;b=2", decoded as UTF-8, each name with its
	 * values (String[]).
	 */
	public Map<String, String[]> extractQueryParameters(String queryString) throws DecoderException {
		return UriReader.parseQuery(queryString, null);
	}

	/**
	 * "scheme://host[:port]/context" of the web application, with https when secure.
	 */
	public String getAbsoluteURLContext(boolean secure, HttpServletRequest request) {
		return Requests.newUriBuilder(request, secure).getBaseURL();
	}

	/**
	 * Ties a temporary file to the session: the file is deleted when the session ends.
	 */
	public void registerVirtualFile(File file, HttpSession session) {
		VirtualFiles files;
		synchronized (VirtualFiles.class) {
			files = (VirtualFiles) session.getAttribute(VIRTUAL_FILES_KEY);
			if (files == null) {
				files = new VirtualFiles();
				session.setAttribute(VIRTUAL_FILES_KEY, files);
			}
		}
		files.files.add(file);
	}

	private static final class VirtualFiles implements HttpSessionBindingListener, Serializable {

		private static final long serialVersionUID = -3349725712150433402L;

		private final Set<File> files = Collections.synchronizedSet(new HashSet<File>());

		public void valueBound(HttpSessionBindingEvent event) {
			// Files are added one by one through registerVirtualFile.
		}

		public void valueUnbound(HttpSessionBindingEvent event) {
			synchronized (files) {
				for (File file : files) {
					file.delete();
				}
				files.clear();
			}
		}
	}
}
