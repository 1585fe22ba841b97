/*
 * Stores binary attachments on disk and reads or copies them back, either from files or through a
 * database BLOB persister. getFile turns a slash-separated relative path into a file under the
 * work directory or the upload directory, and getRelativePath turns a file back into such a path
 * against the same base, so the two undo each other. getNewFile decides where an upload for an
 * attribute lands, and createFile spreads "managed" uploads over numbered subfolders. writeBLOB
 * and getLength send database BLOBs to the persister of the database that owns the attribute's
 * entity, and handle other BLOBs through their file stream or resolved file. The constructor sets
 * the directories and model service that every other method relies on.
 */
package com.cyderex.rtx.blob;

import com.cyderex.rtx.RTXBLOBData;
import com.cyderex.rtx.RTXBLOBService;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXFileUploader;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXUncollectableService;
import com.cyderex.rtx.core.AbstractService;
import com.cyderex.rtx.core.ModelService;
import com.cyderex.rtx.db.HibernateService;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.dom4j.Element;

public class BLOBService extends AbstractService
    implements RTXBLOBService, RTXUncollectableService {

  /**
   * Base directory for relative paths when isAbsoluteUploadDirectory is false.
   */
  protected File workDir;

  protected File uploadDir;

  /**
   * When true, getFile and getRelativePath resolve against uploadDir instead of workDir; the
   * constructor replaces this default with the "uploadDirectoryIsAbsolute" configuration value.
   */
  protected boolean isAbsoluteUploadDirectory = false;

  protected ModelService ms;

  public BLOBService(String id, RTXManager mgr, Element descr)
      throws RTXException {
    super(id, mgr, descr);
    workDir = new File(mgr.getWorkDirectory());
    uploadDir = new File(mgr.getUploadDirectory());
    // Only the upload directory is created here; the work directory is not checked.
    if (!uploadDir.exists())
      createDirectory(uploadDir);
    isAbsoluteUploadDirectory = mgr.getConfiguration().getBooleanProperty(
        "uploadDirectoryIsAbsolute");
    ms = mgr.getModelService();
  }

  /**
   * Slashes become the platform separator, so a path produced by getRelativePath (which uses "/")
   * resolves back to the same file; a null path gives null.
   */
  public File getFile(String path) {
    if (path != null) {
      if (isAbsoluteUploadDirectory)
        return new File(this.uploadDir, StringUtils.replace(path, "/",
            SystemUtils.FILE_SEPARATOR));
      else
        return new File(this.workDir, StringUtils.replace(path, "/",
            SystemUtils.FILE_SEPARATOR));
    }
    return null;
  }

  /**
   * The name is reduced to its last segment with any query removed, e.g. "docs/a.pdf?v=2" becomes
   * "a.pdf", and a blank name becomes "file"; returns null when the attribute has no entity.
   */
  public File getNewFile(String name, String attrId) throws RTXException {
    if (StringUtils.isBlank(name))
      name = "file";
    if (StringUtils.contains(name, "/"))
      name = StringUtils.substringAfterLast(name, "/");
    if (StringUtils.contains(name, "?"))
      name = StringUtils.substringBefore(name, "?");

    String entity = ms.getEntityId(attrId);
    if (StringUtils.isBlank(entity)) {
      return null;
    }

    RTXFileUploader fileUploader = ms.getFileUploader(attrId);
    // A configured uploader decides the file on its own, and none of the folder or policy handling
    // below applies.
    if (fileUploader != null) {
      return fileUploader.createFile(attrId, uploadDir, name,
          this.getManager());
    } else {
      String relativePath = entity;
      String attrUploadPath = ms.getAttributeProperty(attrId, "uploadPath");
      // The target folder is the attribute's "uploadPath" property or, if that is empty, the
      // entity id, and it always sits under uploadDir whatever the absolute flag says.
      relativePath = StringUtils.defaultIfEmpty(attrUploadPath, relativePath);
      File uploadFolder = new File(uploadDir, relativePath);
      createDirectory(uploadFolder);

      String uploadPolicy = ms.getAttributeProperty(attrId, "uploadPolicy");

      // "managed" yields a new, already created, unique file; "overwrite" returns the path even if
      // a file exists; any other value, including none, refuses an existing name.
      if ("managed".equals(uploadPolicy)) {
        return createFile(uploadFolder, name);
      } else if ("overwrite".equals(uploadPolicy)) {
        return new File(uploadFolder, name);
      } else {
        File uploadFile = new File(uploadFolder, name);
        if (uploadFile.exists()) {
          throw new RTXException(
              "A file with the same name already exists on the server ("
                  + name + ")");
        } else {
          return uploadFile;
        }
      }
    }
  }

  /**
   * Tries dir/1/filename, then dir/2/filename and so on until createNewFile actually creates the
   * file, stopping at the configured "maxSubDirCount" (default 30000). If 1/a.pdf and 2/a.pdf
   * already exist, the result is 3/a.pdf, created empty on disk so the name stays taken.
   */
  protected File createFile(File dir, String filename) throws RTXException {
    filename = StringUtils.defaultIfEmpty(filename, "file");
    File file = null;
    try {
      int subDirIndex = 1;
      File subDir = new File(dir, String.valueOf(subDirIndex));
      createDirectory(subDir);
      file = new File(subDir, filename);
      boolean correct = createNewFile(file);
      if (!correct) {
        int maxSubDirCount = this.getManager().getConfiguration()
            .getIntProperty("maxSubDirCount", 30000);
        do {
          subDirIndex++;
          subDir = new File(dir, String.valueOf(subDirIndex));
          createDirectory(subDir);
          file = new File(subDir, filename);
          correct = createNewFile(file);
        } while ((!correct) && subDirIndex < maxSubDirCount);
        // This exception is caught by the catch below and wrapped once more with the file path.
        if (!correct && subDirIndex >= maxSubDirCount) {
          throw new RTXException("The maximum sub-dir count " + maxSubDirCount
              + " has been exceeded");
        }
      }
    } catch (Throwable t) {
      // file is still null only when creating the first subfolder failed, so the message is built
      // from dir and filename instead.
      String path = (file != null) ? file.getPath() : dir + "/" + filename;
      throw new RTXException(
          "An exception occurred creating a new file '" + path + "'", t);
    }
    return file;
  }

  /**
   * Uses the same base directory as getFile, so the returned string can be stored and later passed
   * back to getFile.
   */
  public String getRelativePath(File file) {
    if (file != null) {
      if (isAbsoluteUploadDirectory)
        return getRelativePath(uploadDir, file);
      else
        return getRelativePath(workDir, file);
    }
    return null;
  }

  /**
   * Compares canonical paths character by character and returns "." for the base itself. For base
   * /w and target /w/up/a.pdf, the first difference is at 2, which equals the base length and
   * falls on a separator, so the index moves to 3 and the result is "up/a.pdf". For base /w/a/b
   * and target /w/c, it backs up to 3 and adds ".." twice, giving "../../c".
   */
  protected static String getRelativePath(File baseDir, File file) {
    try {
      String baseName = baseDir.getCanonicalPath();
      String targetName = file.getCanonicalPath();
      baseName = StringUtils.removeEnd(baseName,
          SystemUtils.FILE_SEPARATOR);
      if (baseName.equals(targetName)) {
        return ".";
      } else {
        int baseLength = baseName.length();
        int targetLength = targetName.length();
        int index = StringUtils.indexOfDifference(baseName, targetName);

        String path = targetName;
        // When the first difference is at index 0 or 1, the target's canonical path is kept and
        // only its leading separator is removed below.
        if (index > 1) {
          StringBuffer result = new StringBuffer();
          // The paths split inside a path segment, so the code steps back to the shared
          // parent and adds one ".." per base level below it.
          if (index != baseLength || (index < targetLength
              && targetName.charAt(index) != File.separatorChar)) {
            // backup
            while (index > 0
                && baseName.charAt(index - 1) != File.separatorChar) {
              --index;
            }
            result.append("..").append(File.separatorChar);

            // Add .. for each directory down
            for (int dirs = index; dirs < baseLength; dirs++) {
              if (baseName.charAt(dirs) == File.separatorChar) {
                result.append("..").append(File.separatorChar);
              }
            }
          } else {
            // skip past the last file separator
            index++;
          }

          // Append remainder of path
          if (index < targetLength) {
            result.append(targetName.substring(index));
          }
          path = result.toString();
        }
        path = StringUtils.removeStart(path,
            SystemUtils.FILE_SEPARATOR);
        return StringUtils.replace(path,
            SystemUtils.FILE_SEPARATOR, "/");
      }
    } catch (IOException e) {
      // If a canonical path cannot be computed, the absolute path is returned instead of a
      // relative one.
      return file.getAbsolutePath();
    }
  }

  /**
   * Any query suffix is dropped and the name is split at its last dot; with no extension, "temp"
   * is used. The prefix is padded with underscores because File.createTempFile needs at least
   * three characters, and the max(1, ...) always adds at least one: "a.txt" gives prefix "a__" and
   * suffix ".txt", and "report" gives "report_" and ".temp".
   */
  public File createTempFile(String name) throws RTXException {
    if (StringUtils.contains(name, "?"))
      name = StringUtils.substringBefore(name, "?");
    File tempFile = null;
    try {
      String fileName = StringUtils.substringBeforeLast(name, ".");
      String fileExt = StringUtils.defaultIfEmpty(
          StringUtils.substringAfterLast(name, "."), "temp");
      tempFile = File.createTempFile(
          fileName
              + StringUtils.repeat("_", Math.max(1, 3
                  - StringUtils.defaultString(fileName).length())),
          "." + fileExt, uploadDir);
      // The temporary file is created in uploadDir and removed when the JVM exits.
      tempFile.deleteOnExit();
    } catch (Throwable e) {
      throw new RTXException(e);
    }
    return tempFile;
  }

  /**
   * Does nothing if either argument is null. Database BLOBs are written by the persister of the
   * database that owns the attribute's entity, and others are copied from their file stream in 8
   * KB chunks. Closing the buffered wrapper in finally also closes the caller's stream.
   */
  public void writeBLOB(RTXBLOBData blobData, OutputStream outStream)
      throws RTXException {
    if (blobData != null && outStream != null) {
      try {
        if (blobData.isDB()) {
          String attrId = blobData.getAttributeId();
          String entityId = ms.getEntityId(attrId);
          String dbId = ms.getDatabaseId(entityId);
          HibernateService hbService = HibernateService.get(dbId, this);
          hbService.createBlobPersister().write(blobData, outStream, this);
        } else {
          InputStream input = null;
          BufferedOutputStream bufferedOut = null;
          try {
            input = blobData.openFileInputStream();
            // A BLOB with no stream, such as an empty one, writes nothing and still counts as
            // serialized.
            if (input != null) {
              bufferedOut = new BufferedOutputStream(outStream);
              byte buf[] = new byte[8192];
              int length = input.read(buf);
              while (length != -1) {
                bufferedOut.write(buf, 0, length);
                length = input.read(buf);
                // Flushing after each chunk passes data on to the caller's stream as soon as it is
                // read.
                bufferedOut.flush();
              }
            }
          } finally {
            IOUtils.closeQuietly(input);
            IOUtils.closeQuietly(bufferedOut);
          }

        }
        logDebug(blobData + " correctly serialized");
      } catch (Throwable t) {
        throw new RTXException("Unable to serialize BLOB '" + blobData + "'",
            t);
      }
    }
  }

  /**
   * Missing parent folders are created first. If the BLOB's own file resolves to the target, the
   * method returns early, because opening a FileOutputStream on it would truncate the source
   * before it is read.
   */
  public void writeBLOB(RTXBLOBData blobData, File file) throws RTXException {
    if (blobData != null && file != null) {
      FileOutputStream out = null;
      try {
        File parentFile = file.getParentFile();
        if (parentFile != null && !parentFile.exists()) {
          createDirectory(parentFile);
        }
        if (blobData.fileExists()) {
          File srcFile = getFile(blobData.toString());
          if (srcFile != null && srcFile.equals(file)) {
            return;
          }
        }
        // The stream is already closed by the nested writeBLOB; closing it again in finally covers
        // failures that happen before that call.
        out = new FileOutputStream(file);
        writeBLOB(blobData, out);
      } catch (Throwable t) {
        throw new RTXException("Unable to serialize BLOB '" + blobData
            + "' to file '" + file.getAbsolutePath() + "'", t);
      } finally {
        IOUtils.closeQuietly(out);
      }
    }
  }

  /**
   * Returns the size of the blob in bytes, -1 if the blob is null or its file
   * doesn't exist.
   * 
   * @throws RTXException
   */
  public long getLength(RTXBLOBData blobData) throws RTXException {
    if (blobData == null) {
      return -1;
    }
    try {
      // Database BLOBs are sized by the persister, and file BLOBs by resolving their string form
      // as a relative path through getFile.
      if (blobData.isDB()) {
        ModelService dataModel = getManager().getModelService();
        String dbId = dataModel.getDatabaseId(dataModel.getEntityId(blobData
            .getAttributeId()));
        HibernateService hbService = HibernateService.get(dbId, this);
        return hbService.createBlobPersister().getLength(blobData, this);
      } else {
        File file = getFile(blobData.toString());
        if (!file.exists()) {
          return -1;
        }
        return file.length();
      }
    } catch (Throwable t) {
      throw new RTXException("Unable to read BLOB size for '" + blobData + "'",
          t);
    }
  }

  /**
   * Holds no resources of its own, so there is nothing to release.
   */
  public void dispose() {

  }

  /**
   * Appends the service id so log lines from different instances can be told apart.
   */
  protected String getLogQualifier() {
    return super.getLogQualifier() + "[" + getId() + "]";
  }

  /**
   * Returns true if this call created the directory and false if it already existed; throws with
   * the read and write flags if it still does not exist, and wraps any other exception.
   */
  private static boolean createDirectory(File dir) throws RTXException {
    try {
      if (dir.mkdirs()) {
        return true;
      } else {
        if (!dir.exists()) {
          String permissions = "read:" + dir.canRead() + ", write:"
              + dir.canWrite();
          throw new RTXException("Unable to create directory '" + dir + "' ("
              + permissions + ") ");
        }
      }
    } catch (RTXException e) {
      throw e;
    } catch (Exception e) {
      throw new RTXException("Unable to create dir '" + dir + "'", e);
    }
    return false;

  }

  /**
   * Returns true only if this call created the file and false if it already existed, which is the
   * signal createFile uses to move on to the next subfolder.
   */
  private static boolean createNewFile(File file) throws RTXException {
    try {
      if (file.createNewFile()) {
        return true;
      } else {
        if (!file.exists()) {
          String permissions = "read:" + file.canRead() + ", write:"
              + file.canWrite();
          throw new RTXException("Unable to create file '" + file + "' ("
              + permissions + ") ");
        }
      }
    } catch (RTXException e) {
      throw e;
    } catch (Exception e) {
      throw new RTXException("Unable to create file '" + file + "'", e);
    }
    return false;

  }
}
