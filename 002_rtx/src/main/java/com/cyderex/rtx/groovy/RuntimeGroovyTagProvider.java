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

/**
 * A default tags provider that returns the default tags according to the tag
 * name pattern.
 */
public class RuntimeGroovyTagProvider implements IGroovyTagProvider {
  
  /** The tag starts. **/
  private static final Map<String, File> tagStarts = new HashMap<String, File>();
  
  /** The tag ends. **/
  private static final Map<String, File> tagEnds = new HashMap<String, File>();
  
  /** The tag descriptors. **/
  private static final Map<String, Element> tagConfigs = new HashMap<String, Element>();

  /** {@inheritDoc} */
  public void initExpandVars(Map<String, Object> expandVars) {
  }

  /** {@inheritDoc} */
  public boolean isProvidedTagNamespace(String tagName) {
    return false;
  }

  /** {@inheritDoc} */
  public File getStartTagFile(String tagName) {
    File file;
    // The caches are static and shared by all instances. Lookup and creation happen under one
    // lock, so a tag's file is created once.
    synchronized(tagStarts) {
      file = tagStarts.get(tagName);
      // A cached file that has vanished from disk is recreated.
      if(file == null || !file.exists()) {
        file = createTagFile(tagName, "start.tag");
        if(file != null) {
          tagStarts.put(tagName, file);
        }
      }
    }
    return file;
  }

  /** {@inheritDoc} */
  public File getEndTagFile(String tagName) {
    File file;
    synchronized(tagEnds) {
      file = tagEnds.get(tagName);
      if(file == null || !file.exists()) {
        file = createTagFile(tagName, "end.tag");
        if(file != null) {
          tagEnds.put(tagName, file);
        }
      }
    }
    return file;
  }

  /**
   * Returns the root element of the configuration of the given tag, loading
   * and caching it on first access.
   * @param tagName The tag name.
   * @return The configuration element, null if none can be found.
   */
  public Element getConfig(String tagName) {
    Element config;
    synchronized(tagConfigs) {
      config = tagConfigs.get(tagName);
      // A missing or unparsable config leaves null, which is never served from cache, so it is
      // looked up again on every call.
      if(config == null) {
        File file = createTagFile(tagName, "config.tag");
        if(file != null && file.exists()) {
          try {
            SAXReader reader = new SAXReader();
            Document doc = reader.read(file);
            config = doc.getRootElement();
          } catch(Exception e) {
            e.printStackTrace();
          }
          tagConfigs.put(tagName, config);
        } 
      }
    }
    return config;
  }
  
  /**
   * Creates a temp file with the content of the tag resource for the given
   * tag name.
   * @param tagName The tag name, in the form prefix:name.
   * @param extension The extension
   * @return The temp File, null if none can be found.
   */
  private File createTagFile(String tagName, String extension) {
    // The name is split at the first colon only. "c:x" with "start.tag" reads
    // "tags/c/x.start.tag"; a name without a colon gives null.
    String[] parts = tagName.split(":", 2);
    if(parts.length == 2) {
      String path = new StringBuilder(parts[0]).append("/").append(parts[1])
          .append(".").append(extension).toString();
      InputStream in = null;
      FileWriter fw = null;
      try {
        in = RuntimeGroovyTagProvider.class.getResourceAsStream(new StringBuilder("tags/").append(path)
            .toString());
        if(in == null) {
          return null;
        }
        File file = File.createTempFile("runtimeTag", extension);
        file.deleteOnExit();
        // Bytes are decoded and re-encoded with the platform default charset.
        fw = new FileWriter(file);
        IOUtils.copy(in, fw);
        return file;
      } catch(IOException e) {
        // On I/O failure the trace is printed and null is returned.
        e.printStackTrace();
      } finally {
        IOUtils.closeQuietly(fw);
        IOUtils.closeQuietly(in);
      }
    }
    return null;
  }

}
