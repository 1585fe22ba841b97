/*
 * Parses a multipart form-data body, given either as a string or as a servlet request stream that
 * may be gzip-compressed, into text fields and file fields. Parts whose first Content-Disposition
 * header mentions "filename" are streamed to temporary files and wrapped as ExternalBLOBData; all
 * other parts are decoded to strings. A running byte total of file parts is kept in size and
 * checked against maxSize. If parsing throws, the temporary files and blob entries collected so
 * far are discarded before the exception is rethrown.
 */
package com.cyderex.rtx.ws;

import com.cyderex.rtx.RTXBLOBData;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.blob.BLOBHelper;
import com.cyderex.rtx.blob.ExternalBLOBData;
import com.cyderex.struts.MultipartHelper;
import com.cyderex.ws.ContentType;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.jvnet.mimepull.MIMEConfig;
import org.jvnet.mimepull.MIMEMessage;
import org.jvnet.mimepull.MIMEPart;

public class FormDataMultipartHandler {

  protected final RTXManager mgr;

  protected final MIMEConfig mimeCfg;

  /**
   * Upload limit in bytes, taken from the maxUploadFileSize web container property; every check
   * applies only when it is above zero.
   */
  protected final long maxSize;

  private String contentType;

  /**
   * Keyed by part name, so a repeated name replaces the earlier entry, while its temp file stays
   * listed in tempFiles.
   */
  private Map<String, RTXBLOBData> blobParts = new HashMap<String, RTXBLOBData>();

  private Map<String, String> stringParts = new HashMap<String, String>();

  /**
   * Holds every temp file created during parsing, so a failed parse can delete them all.
   */
  private List<File> tempFiles = new ArrayList<File>();

  /**
   * Counts only bytes written to temp files for file parts; text parts never add to it.
   */
  private long size = 0L;

  public FormDataMultipartHandler(RTXManager mgr) throws RTXException {
    mimeCfg = new MIMEConfig();
    // Lets mimepull spill large parts into the system temp directory.
    mimeCfg.setDir(System.getProperty("java.io.tmpdir"));
    this.mgr = mgr;
    this.maxSize = BLOBHelper.convertSizeToBytes(StringUtils.defaultString(mgr
            .getModelService()
            .getWebContainerProperty("maxUploadFileSize")),
            -1L);
  }

  public void parse(ContentType contentType, String multipartMessage,
          String charset) throws IOException, RTXException {
    String boundary = MultipartHelper.getBoundary(contentType.mediaType);
    if (boundary == null) {
      throw new IllegalArgumentException(
              "Could not find boundary in content type: " + contentType);
    }

    // The string is encoded to bytes with the given charset, so the byte counts compared with
    // maxSize depend on that charset.
    InputStream is = new ByteArrayInputStream(
            multipartMessage.getBytes(charset));
    try {
      parse(is, boundary, true);
    } catch (Exception e) {
      // String parts already read are kept; only files and blob entries are dropped.
      deleteTempFiles();
      throw e;
    }

    // Second check on the total, since copyToFile already stops once the running total passes the
    // limit.
    if (maxSize > 0L && this.size > maxSize) {
      throw new IOException(
              "The maximum upload file size has been exceeded: request-size="
                      + this.size + " > max-size=" + maxSize);
    }
  }

  public void parse(HttpServletRequest request, boolean isGzipRequest) throws IOException,
          RTXException {
    String contentType = request.getContentType();
    String boundary = MultipartHelper.getBoundary(contentType);
    if (boundary == null) {
      throw new IllegalArgumentException(
              "Could not find boundary in content type: " + contentType);
    }
    InputStream input = null;
    try {
      input = request.getInputStream();
      if(isGzipRequest){
        // Wrapping the stream means the limit counts decompressed bytes.
        input = new GZIPInputStream(input);
      }
      parse(input, boundary, true);
    } catch (Exception e) {
      deleteTempFiles();
      throw e;
    } finally {
      // Runs on success and on failure, after any temp-file cleanup.
      IOUtils.closeQuietly(input);
    }

    if (maxSize > 0L && this.getSize() > maxSize) {
      throw new IOException(
              "The maximum upload file size has been exceeded: request-size="
                      + this.getSize() + " > max-size=" + maxSize);
    }
  }

  /**
   * Deletes the files written by a parse that failed, the size limit included.
   */
  private void deleteTempFiles() {
    for (File tempFile : this.tempFiles) {
      tempFile.delete();
    }
    this.tempFiles.clear();
    this.blobParts.clear();
  }

  private void parse(InputStream in, String boundary, boolean first)
          throws IOException, RTXException {
    MIMEMessage msg = new MIMEMessage(in, boundary, mimeCfg);

    for (MIMEPart part : msg.getAttachments()) {
      List<String> contentDispositions = part.getHeader("Content-Disposition");
      String partName = MultipartHelper.getName(contentDispositions,
              part.getContentType(), part.getContentId());
      String contentType = part.getContentType();
      if (!StringUtils.contains(contentDispositions.get(0), "filename")) {
        String charset = MultipartHelper.getCharset(contentType);
        in = part.readOnce();
        stringParts.put(partName, IOUtils.toString(in, charset));
        IOUtils.closeQuietly(in);
        part.close();
      } else {
        File tempFile = File.createTempFile("att", ".temp");
        // The file is registered before copying, so a copy that fails is still covered by
        // deleteTempFiles.
        this.tempFiles.add(tempFile);
        // Deletion when the JVM exits is a fallback for files that are never removed explicitly.
        tempFile.deleteOnExit();
				InputStream subIn = part.readOnce();
				copyToFile(subIn, tempFile);
        // The total is updated only after the whole part is copied.
        this.size += tempFile.length();
        String filename = MultipartHelper.getFilename(part
                .getHeader("Content-Disposition"), contentType, part
                .getContentId());
        blobParts.put(partName, new ExternalBLOBData(filename, tempFile, mgr));
        // TODO: check where blob cleaning occurs
        part.close();
      }
    }
  }

  /**
   * Enforces the limit chunk by chunk, counting this part's bytes on top of the earlier total. For
   * example, with maxSize 10000, size 6000 and an 8192-byte first read, 6000 + 8192 = 14192
   * exceeds 10000. The stream is closed, the file is deleted, and IOException is thrown before
   * that chunk is written.
   */
  private void copyToFile(InputStream in, File file) throws IOException {
    OutputStream out = null;
    long written = 0L;
    try {
      out = new BufferedOutputStream(new FileOutputStream(file));
      byte[] buffer = new byte[8192];
      int n;
      while ((n = in.read(buffer)) != -1) {
        written += n;
        if (maxSize > 0L && this.size + written > maxSize) {
          IOUtils.closeQuietly(out);
          // Setting out to null stops the finally block from closing the stream a second time.
          out = null;
          file.delete();
          throw new IOException(
                  "The maximum upload file size has been exceeded: request-size="
                          + (this.size + written) + " > max-size=" + maxSize);
        }
        out.write(buffer, 0, n);
      }
    } finally {
      IOUtils.closeQuietly(out);
    }
  }

  /**
   * @return the contentType
   */
  public String getContentType() {
    return contentType;
  }

  public Map<String, RTXBLOBData> getBlobParts() {
    // Callers get read-only views, so the maps can change only through parse or deleteTempFiles.
    return Collections.unmodifiableMap(blobParts);
  }

  public Map<String, String> getStringParts() {
    return Collections.unmodifiableMap(stringParts);
  }

  /**
   * @return the size
   */
  public long getSize() {
    return size;
  }

}
