/*
 * Supplies tag template files to the Groovy transform by copying classpath resources into
 * temporary files. A tag name such as "ui:button" resolves, relative to this class's package, to
 * resources like tags/ui/button.start.tag. Start and end files are cached per name and recreated
 * if the temporary file has disappeared, while config.tag is parsed into a dom4j element and
 * cached. Each cache map is static and guarded by its own lock, so all instances share it.
 */
package com.cyderex.rtx.groovy;

import com.cyderex.commons.transform.groovy.IGroovyTagProvider;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class RuntimeGroovyTagProvider implements IGroovyTagProvider{

	@Override
	public void init(Map config) {
		// nothing
		
	}

	@Override
	public void initExpandVars(Map expandVars) {
		// nothing
		
	}

	public boolean isProvidedTagNamespace(String ns) {
		return false;
	}

	private final static Map tagStarts = new HashMap();
	public File getStartTagFile(String tagName) {
		synchronized (tagStarts) {
			File file = (File)tagStarts.get(tagName); 

			if(file==null || !file.exists()) {
				file = createTagFile(tagName, "start.tag");
				if(file!=null)
					tagStarts.put(tagName, file);
			}
			return file;
		}
	}
	
	private final static Map tagEnds = new HashMap();
	public File getEndTagFile(String tagName) {
		synchronized (tagEnds) {
			File file = (File)tagEnds.get(tagName); 

			if(file==null || !file.exists()) {
				file = createTagFile(tagName, "end.tag");
				if(file!=null)
					tagEnds.put(tagName, file);
			}
			return file;
		}
	}

	private final static Map tagConfigs = new HashMap();
	public Element getConfig(String tagName) {
		synchronized (tagConfigs) {
			Element config = (Element)tagConfigs.get(tagName); 
			if(config==null) {
				File file = createTagFile(tagName, "config.tag");
				if(file!=null && file.exists()) {
					try {
						SAXReader reader = new SAXReader();
						Document doc = reader.read(file);
						config = doc.getRootElement();
					} catch (Throwable e) {
						e.printStackTrace();
					}
					// A failed parse stores null, and because null counts as a cache miss, the
					// config is read again on the next call.
					tagConfigs.put(tagName, config);
				}
			}
			return config;
		}
	}

    static Class cachedProviderClass;
	private File createTagFile(String tagName, String suffix) {
		// Splits only at the first colon, so "a:b:c" gives prefix "a" and name "b:c". A name
		// without a colon yields null.
		String[] arr = tagName.split(":", 2);
		if(arr.length!=2)
			return null;
		
		String tn = arr[0]+"/"+arr[1]+"."+suffix;
		InputStream is = null;
		FileWriter fw = null;
		try {
            Class cls = cachedProviderClass;
            if(cls==null) {
                try {
                    cls= Class.forName("com.cyderex.rtx.groovy.RuntimeGroovyTagProvider");
                } catch (ClassNotFoundException exception) {
                    NoClassDefFoundError ncdfe = new NoClassDefFoundError(exception.getMessage());
                    throw ncdfe;
                }
                cachedProviderClass = cls;
            }
            is = cls.getResourceAsStream("tags/"+tn);
			if(is==null)
				return null;
			File file = File.createTempFile("runtimeTag", suffix);
			// Temporary copies are deleted when the JVM exits. Copying through a FileWriter
			// decodes and writes the resource in the platform default encoding.
			file.deleteOnExit();
			fw = new FileWriter(file);
			IOUtils.copy(is, fw);
			return file;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			IOUtils.closeQuietly(fw);
			IOUtils.closeQuietly(is);
		}
		return null;
	}
}
