/*
 * Stand-in for the maker's commons library (com.cyderex.commons.transform.groovy), which no
 * registry serves: a small working replacement with the members the runtime calls. Compiling is
 * handed on to Groovy.
 */
package com.cyderex.commons.transform.groovy;

import com.cyderex.commons.transform.TransformException;

import groovy.lang.GroovyClassLoader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import org.apache.commons.io.IOUtils;

/**
 * The registry of compiled scripts: a script text is compiled once for each library provider.
 * Scripts and templates may use the classes of their library provider by name; their sources are
 * compiled on first use.
 */
public class GroovyHelper {

	public static final GroovyClassLoader CLASS_LOADER = new GroovyClassLoader(GroovyHelper.class.getClassLoader());

	public static final GroovyHelper REGISTRY = new GroovyHelper();

	private final Map loaders = new WeakHashMap();

	/**
	 * Compiles the script text, or returns the class compiled before for the same text.
	 *
	 * @param libraryProvider may be null (no library)
	 * @param parameterAdapter may be null (inputs set as plain properties)
	 */
	public GroovyScript getGroovyScript(String scriptText, ClassLoader classLoader,
			IGroovyLibraryProvider libraryProvider, IGroovyParameterAdapter parameterAdapter)
			throws TransformException {
		try {
			LibraryClassLoader loader = getLibraryClassLoader(classLoader, libraryProvider);
			synchronized (loader) {
				Class scriptClass = (Class) loader.scripts.get(scriptText);
				if (scriptClass == null) {
					scriptClass = loader.parseClass(scriptText, "Script" + loader.scripts.size() + ".groovy");
					loader.scripts.put(scriptText, scriptClass);
				}
				return new GroovyScript(scriptClass, parameterAdapter);
			}
		} catch (Exception e) {
			throw new TransformException("Unable to compile script", e);
		}
	}

	/**
	 * The class loader that compiles for the library provider, with the given loader as parent.
	 */
	synchronized LibraryClassLoader getLibraryClassLoader(ClassLoader classLoader,
			IGroovyLibraryProvider libraryProvider) {
		LibraryClassLoader loader = (LibraryClassLoader) loaders.get(libraryProvider);
		if (loader == null || loader.getParent() != classLoader) {
			loader = new LibraryClassLoader(classLoader, libraryProvider);
			loaders.put(libraryProvider, loader);
		}
		return loader;
	}

	/**
	 * Finds "a/b/C.groovy" first on its parents, then as the library "a.b.C".
	 */
	static final class LibraryClassLoader extends GroovyClassLoader {

		private final Reference libraryProvider;

		final Map scripts = new HashMap();

		LibraryClassLoader(ClassLoader parent, IGroovyLibraryProvider libraryProvider) {
			super(parent);
			this.libraryProvider = new WeakReference(libraryProvider);
		}

		public URL findResource(String name) {
			URL url = super.findResource(name);
			IGroovyLibraryProvider provider = (IGroovyLibraryProvider) libraryProvider.get();
			if (url != null || provider == null || !name.endsWith(".groovy")) {
				return url;
			}
			InputStream in = provider.getLibrarySource(name.substring(0, name.length() - 7).replace('/', '.'));
			if (in == null) {
				return null;
			}
			try {
				final byte[] source = IOUtils.toByteArray(in);
				return new URL("library", null, -1, "/" + name, new URLStreamHandler() {
					protected URLConnection openConnection(URL u) {
						return new URLConnection(u) {
							public void connect() {
							}

							public InputStream getInputStream() {
								return new ByteArrayInputStream(source);
							}
						};
					}
				});
			} catch (IOException e) {
				return null;
			} finally {
				IOUtils.closeQuietly(in);
			}
		}
	}
}
