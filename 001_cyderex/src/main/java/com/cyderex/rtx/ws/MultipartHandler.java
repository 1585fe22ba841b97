/*
 * Splits a multipart message into one text part and a list of file-backed attachments. The public
 * parse turns the string back into bytes for the recursive parse. That method walks the parts with
 * mimepull and descends into nested multiparts. It keeps the first plain part as text content with
 * its content type, and copies every later part to a temp file wrapped as ExternalBLOBData.
 * Content ids and BLOBs are appended in step, so equal indices refer to the same part. Nothing is
 * reset when a parse starts, so a second call adds its attachments and size to the first's.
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
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.jvnet.mimepull.MIMEConfig;
import org.jvnet.mimepull.MIMEMessage;
import org.jvnet.mimepull.MIMEPart;

public class MultipartHandler {
  protected final RTXManager mgr;
  protected final MIMEConfig mimeCfg;
  protected final long maxSize;

  private String textContent;
  private String contentType;
  private List<String> attachmentCids = new ArrayList<String>();
  private List<RTXBLOBData> attachmentBlobs = new ArrayList<RTXBLOBData>();
  private List<File> tempFiles = new ArrayList<File>();

  private long size = 0;

  public MultipartHandler(RTXManager mgr) throws RTXException {
    this.mimeCfg = new MIMEConfig();
    // mimepull buffers large parts as files in the JVM's temp directory.
    this.mimeCfg.setDir(System.getProperty("java.io.tmpdir"));
    this.mgr = mgr;
    // A missing property is passed as an empty string with -1 as the fallback, and any maxSize of
    // 0 or below turns the size check off.
    this.maxSize = BLOBHelper.convertSizeToBytes(StringUtils.defaultString(mgr.getModelService().getWebContainerProperty("maxUploadFileSize")), -1l);
  }

  public void parse(ContentType contentType, String multipartMessage) throws IOException, RTXException {
    String boundary = MultipartHelper.getBoundary(contentType.mediaType);
    if (boundary == null) {
      throw new IllegalArgumentException(new StringBuilder("Could not find boundary in content type: ").append(contentType).toString());
    }

    // The message holds one ISO-8859-1 character per byte, as the dispatcher reads it.
    InputStream is = new ByteArrayInputStream(multipartMessage.getBytes("ISO-8859-1"));
    // Rethrowing the caught Exception still matches the declared IOException and RTXException,
    // because the try body throws only those and unchecked exceptions.
    try {
      this.parse(is, boundary, true);
    } catch (Exception e) {
      deleteTempFiles();
      throw e;
    }
  }

  /**
   * Deletes the attachments written by a parse that failed, the size limit included.
   */
  protected void deleteTempFiles() {
    for (File tempFile : this.tempFiles) {
      tempFile.delete();
    }
    this.tempFiles.clear();
    this.attachmentCids.clear();
    this.attachmentBlobs.clear();
  }

  protected void parse(InputStream in, String boundary, boolean first) throws IOException, RTXException {
    MIMEMessage msg = new MIMEMessage(in, boundary, mimeCfg);
    for (MIMEPart part : msg.getAttachments()) {
      String contentType = part.getContentType();
      if (contentType.startsWith("multipart/")) {
        String subBoundary = MultipartHelper.getBoundary(part.getContentType());
        if (subBoundary == null) {
          throw new IllegalArgumentException(new StringBuilder("Could not find boundary in content type: ").append(part.getContentType()).toString());
        }
        // A nested multipart that comes first gives the text content from its own first part.
        parse(part.readOnce(), subBoundary, first);
        // Whatever the nested parse found, later siblings are never taken as text content.
        first = false;
      } else if (first) {
        first = false;
        String charset = MultipartHelper.getCharset(contentType);
        in = part.readOnce();
        this.textContent = IOUtils.toString(in, charset);
        this.contentType = contentType;
      } else {
        File tempFile = File.createTempFile("att", ".temp");
        // The file is listed before it is written, so a failure while copying or on the size check
        // still leaves it for deleteTempFiles to remove.
        this.tempFiles.add(tempFile);
        // Temp files of a successful parse stay until the JVM exits.
        tempFile.deleteOnExit();
        InputStream subIn = part.readOnce();
        OutputStream out = null;
        try {
          out = new BufferedOutputStream(new FileOutputStream(tempFile));
          IOUtils.copy(subIn, out);
        } finally {
          IOUtils.closeQuietly(out);
        }
        size += tempFile.length();
        // The limit is checked as each attachment is written; the text part is not counted.
        if (this.maxSize > 0 && this.size > this.maxSize) {
          // Example: with maxSize 10 and attachments of 6 and 5 bytes, size reaches 11 after the
          // second copy. The exception is thrown before that part's content id and BLOB are
          // recorded, and then both files are deleted.
          throw new IOException(new StringBuilder("The maximum upload file size has been exceeded: ")
              .append("request-size=").append(this.size)
              .append(" > max-size=").append(this.maxSize)
              .toString());
        }
        this.attachmentCids.add(part.getContentId());
        String filename = MultipartHelper.getFilename(part.getHeader("Content-Disposition"), contentType, part.getContentId());
        this.attachmentBlobs.add(new ExternalBLOBData(filename, tempFile, mgr));
      }
      // Closing each part lets mimepull release whatever it buffered for that part.
      part.close();
    }
  }

  public String getTextContent() {
    return this.textContent;
  }

  public String getContentType() {
    return this.contentType;
  }

  public List<RTXBLOBData> getAttachmentBlobs() {
    return Collections.unmodifiableList(this.attachmentBlobs);
  }

  public List<String> getAttachmentCids() {
    return Collections.unmodifiableList(this.attachmentCids);
  }

  public long getSize() {
    return this.size;
  }
}
