package com.cyderex.rtx.blob;

import com.cyderex.rtx.RTXBLOBData;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.log.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

/*
 * This class defines useful methods to handle files
 */
public class BLOBHelper {

  public static FileTransaction locateFileTransaction(Map operationContext)
      throws RTXException {
    // Returns null until createAndStoreFileTransaction has run for this context.
    return (FileTransaction) operationContext.get("com.cyderex.rtx.TRANSACTION.file");
  }

  public static void createAndStoreFileTransaction(Map operationContext,
      RTXManager mgr) throws RTXException {
    // Replaces any file transaction already stored under the same key.
    FileTransaction ft = new FileTransaction("", mgr);
    operationContext.put("com.cyderex.rtx.TRANSACTION.file", ft);
  }

  public static void registerVirtualFile(Map localContext, File file) {
    // Defaults to request scope, so the path is tracked for deletion.
    registerVirtualFile(localContext, file, false);
  }

  @SuppressWarnings("unchecked")
  public static void registerVirtualFile(Map localContext, File file,
      boolean applicationScope) {
    // Runs for both scopes. Application-scoped files are removed only at JVM exit. Request-scoped
    // ones are also recorded by absolute path for earlier deletion.
    file.deleteOnExit();
    if (!applicationScope) {
      Set virtualFiles = (Set) localContext.get("com.cyderex.rtx.VIRTUAL_FILES");
      if (virtualFiles == null) {
        virtualFiles = new HashSet();
      }
      virtualFiles.add(file.getAbsolutePath());
      // The put is needed when the set was just created above.
      localContext.put("com.cyderex.rtx.VIRTUAL_FILES", virtualFiles);
    }
  }

  @SuppressWarnings("unchecked")
  public static void mergeVirtualFiles(Map source, Map target) {
    // Merging a map into itself would change nothing.
    if (source == target) {
      return;
    }
    Set virtualFiles = (Set) source.get("com.cyderex.rtx.VIRTUAL_FILES");
    if (virtualFiles != null && !virtualFiles.isEmpty()) {
      // The target set is created only when there is something to add.
      Set allVirtualFiles = (Set) target.get("com.cyderex.rtx.VIRTUAL_FILES");
      if (allVirtualFiles == null) {
        allVirtualFiles = new HashSet();
        target.put("com.cyderex.rtx.VIRTUAL_FILES", allVirtualFiles);
      }
      allVirtualFiles.addAll(virtualFiles);
    }
  }

  /**
   * Entries may be File objects or path strings, and blank paths are skipped. Failures are logged
   * rather than thrown, so one undeletable file does not stop the rest.
   */
  public static void deleteVirtualFiles(Set paths, Log log) {
    if (paths != null) {
      for (Iterator iter = paths.iterator(); iter.hasNext();) {
        Object obj = iter.next();
        File file = null;
        if (obj instanceof File) {
          file = (File) obj;
        } else {
          String path = BeanHelper.asString(obj);
          if (!StringUtils.isBlank(path)){
            file = new File(path);
          }
        }
        if (file != null && file.exists()) {
          try {
            boolean result = file.delete();
            if (!result) {
              log.error("Unable to delete file: " + file.getAbsolutePath());
            } else {
              log.debug("Delete file : " + file.getAbsolutePath());
            }
          } catch (Exception e) {
            log.error("Unable to delete file: " + file.getAbsolutePath());
          }
        }
      }
    }
  }

  /**
   * Returns the name of the specified blob object. If the object is an
   * instance of {@link RTXBLOBData}, {@link RTXBLOBData#getName()} is called.
   * 
   * @param value any object
   * @return The name of the specified blob object.
   */
  public static String getBLOBName(Object value) {
    if (value == null) {
      return null;
    }
    if (value instanceof RTXBLOBData) {
      return ((RTXBLOBData) value).getName();
    }
    String name = value.toString();
    // The '/' check runs first, so a value with both separators keeps its query: "d/a.pdf?attr=1"
    // gives "a.pdf?attr=1".
    if (StringUtils.contains(name, "/")) {
      return StringUtils.substringAfterLast(name, "/");
    }
    if (StringUtils.contains(name, "?")) {
      return StringUtils.substringBefore(name, "?");
    }
    return name;
  }

  /**
   * Returns the file name if it is not blank; otherwise, the defBlobName (and
   * by, if defBlobName is empty, the name property) of the file attribute are
   * returned.
   * 
   * @param candidateName it is returned if it is not blank
   * @param attrId blob attribute id from which default name must be retrieved
   * @param service RTX service
   * @return the non blank name
   * @throws RTXException if the RTX service must be used to get from the model
   *           the default name but it fails
   * 
   */
  public static String getDefaultBLOBNameIfEmpty(String candidateName,
      String attrId, RTXService service) throws RTXException {
    if (StringUtils.isBlank(candidateName)) {
      // Fallback order is candidateName, then the attribute's defBlobName, then its name. The
      // result can still be blank if all three are.
      candidateName = service.getManager().getModelService().getAttributeProperty(attrId, "defBlobName");
      if (StringUtils.isBlank(candidateName)) {
        candidateName = service.getManager().getModelService().getAttributeProperty(attrId, "name");
      }
    }
    return candidateName;
  }

  public static void writeFile(File targetFile, byte[] bytes) throws RTXException {
    try {
      FileUtils.writeByteArrayToFile(targetFile, bytes);
    } catch (Throwable t) {
      throw new RTXException("Unable to write file '" + targetFile.getAbsolutePath() +"'", t);
    }
  }

  /**
   * Decode the base64 string passed as argument and put its content into a byte
   * array.
   * 
   * @param base64String the base 64 to decode
   * @exception RTXException if an exception occurs calling
   *              Base64.decodeBase64(...)
   */
  public static byte[] getBytes(String base64String) throws RTXException {
    byte[] bytes = null;
    try {
      // A null input yields an empty array instead of an error.
      if (base64String == null) 
        return "".getBytes("ASCII");
      bytes = Base64.decodeBase64(base64String.getBytes("ASCII"));
      return bytes;
    } catch (Throwable t) {
      throw new RTXException("Unable to decode base64 string", t);
    }
  }

  public static String toBase64(RTXBLOBData blobData) throws RTXException {
    InputStream inStream = null;
    try {
      // A null stream (no content) gives a null result. Otherwise the whole content is buffered in
      // memory before encoding, and the stream is closed in finally.
      inStream = blobData.openFileInputStream();
      if (inStream==null)
        return null;
      BufferedInputStream bInStream = new BufferedInputStream(inStream);
      ByteArrayOutputStream outStream = new ByteArrayOutputStream();
      int read;
      byte[] buff = new byte[8192];
      read = bInStream.read(buff);
      while (read != -1) {
        outStream.write(buff, 0, read);
        read = bInStream.read(buff);
      }
      outStream.flush();
      byte[] allBytes = outStream.toByteArray();
      outStream.close();
      return new String(Base64.encodeBase64(allBytes), "ASCII");
    } catch (IOException e) {     
      throw new RTXException("Unable to read '"+blobData.toString()+"'", e);
    } finally {      
      IOUtils.closeQuietly(inStream);
    }
  }

  /**
   * Returns RTXBLOBData object for the given information.
   * 
   * @param name name of blob data object.
   * @param attrId attribute id of blob data object
   * @param keyValues key parameters value
   * @param mgr the running manager
   * @return a blob data object instance of the object received as parameter
   * @throws RTXException if an exception occurs during creation
   */
  public static RTXBLOBData getRTXBLOBData(String name, String attrId,
      Map keyValues, RTXManager mgr) throws RTXException {
    return new BLOBData(name, attrId, keyValues, mgr);
  }

  /**
   * Returns a RTXBLOBData object for the given object data.
   * 
   * @param object a object representing blob data. Allowed types are strings
   *          representing remote blob, db blob, virtual folder blob objects as
   *          well form blob data objects.
   * @param mgr the running manager
   * @return an object representing the blob data or <code>null</code> if object
   *         is blank or is not an allowed type.
   * @throws RTXException if an exception occurs during decoding
   */
  public static RTXBLOBData getRTXBLOBData(Object object, RTXManager mgr)
      throws RTXException {
    // For arrays such as multi-valued request parameters, only the first element is used. An empty
    // array throws ArrayIndexOutOfBoundsException, and a primitive array throws
    // ClassCastException.
    if (object != null && object.getClass().isArray()) {
      object = ((Object[]) object)[0];
    }
    if (object instanceof RTXBLOBData) {
      return (RTXBLOBData) object;
    }
    if (object != null) {
      String value = BeanHelper.asString(object);
      if (!StringUtils.isBlank(value)) {
        try {
          // Checks run in this order: remote form first, then form data, then the plain BLOBData
          // forms. Any parsing failure returns null rather than propagating.
          if (RemoteBLOBData.isInstance(value)) {
            return new RemoteBLOBData(value);
          }
          if (FormBLOBData.isInstance(value)) {
            return new FormBLOBData(value, mgr);
          }
          return new BLOBData(value, mgr);
        } catch (Throwable e) {
          return null;
        }
      }
    }
    return null;
  }

  /**
   * @param blobData data to inspect for emptiness
   * @return {@code true} if the passed blobData object has no name or contains
   *         no data.
   */
  public static boolean isEmpty(RTXBLOBData blobData) throws RTXException {
    if (blobData == null) {
      return true;
    }
    // Exact class-name match, so subclasses of that class are not treated as empty here.
    if (blobData.getClass().getName().equals("com.cyderex.units.content.rtx.blob.EmptyBLOBData")) {
      return true;
    }
    // Both conditions must hold, so a named blob is never empty. getLength may call the BLOB
    // service.
    if (StringUtils.isBlank(blobData.getName()) && blobData.getLength() <= 0L) {
      return true;
    }
    return false;
  }

  /**
   * Creates the file <code>[dir]/[x]/[fileName]</code>, with x the first
   * numbered sub directory, starting from 1, where the file can be newly
   * created.
   */
  public static File createVersionedFile(File dir, String fileName)
      throws RTXException {
    File file = null;
    try {
      // Numbered subdirectories are tried in order. createNewFile fails when the file already
      // exists, so with 1/a.txt and 2/a.txt present the result is 3/a.txt.
      int subDirIndex = 1;
      File subDir = new File(dir, String.valueOf(subDirIndex));
      // mkdirs here also creates dir itself. Later iterations only need the single subdirectory.
      subDir.mkdirs();
      file = new File(subDir, fileName);
      boolean correct = subDir.isDirectory() && file.createNewFile();
      if (!correct) {
        do {
          subDirIndex++;
          subDir = new File(dir, String.valueOf(subDirIndex));
          if (!subDir.mkdir() && !subDir.exists()) {
            throw new IOException("Unable to create directory '" + subDir.getPath() + "'");
          }
          file = new File(subDir, fileName);
          correct = subDir.isDirectory() && file.createNewFile();
        } while (!correct);
      }
      return file;
    } catch (Throwable t) {
      String path = file != null ? file.getPath() : dir + "/" + fileName;
      throw new RTXException("An exception occurred creating a new file '" + path + "'", t);
    }
  }
  
  /**
   * Converts a given size string to an long in bytes.
   * 
   * @param sizeString a size string that can end with 'K', 'M' or 'G' units
   * @param defaultSize a default size in bytes
   * @return the size in bytes
   */
  public static long convertSizeToBytes(String sizeString, long defaultSize) {
    // Only upper-case suffixes count: "10M" gives 10 × 1048576 = 10485760 bytes, while "10k" fails
    // to parse. 1024³ still fits in an int. A null sizeString throws NullPointerException.
    int multiplier = 1;
    if (sizeString.endsWith("K")) {
      multiplier = 1024;
    } else if (sizeString.endsWith("M")) {
      multiplier = 1024 * 1024;
    } else if (sizeString.endsWith("G")) {
      multiplier = 1024 * 1024 * 1024;
    }
    if (multiplier != 1) {
      sizeString = sizeString.substring(0, sizeString.length() - 1);
    }
    long size = 0;
    try {
      size = Long.parseLong(sizeString);
    } catch (NumberFormatException e) {
      // On a parse failure the default is returned as-is in bytes, with no unit multiplier.
      size = defaultSize;
      multiplier = 1;
    }
    return size * multiplier;
  }
}
