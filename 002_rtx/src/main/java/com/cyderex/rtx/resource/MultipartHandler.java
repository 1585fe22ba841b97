/*
 * Parses a multipart request body with the mimepull library. The public parse finds the boundary,
 * encodes the string and passes the bytes to the recursive parse. That parse walks each part,
 * descends into nested multipart parts, keeps the first leaf part as text content with its content
 * type, and copies every later part to a temp file wrapped as a FileBlob. Attachment bytes are
 * added to a running total checked against the application's maximum upload size. If parsing
 * fails, the temp files are deleted and the attachment list is cleared; on success the results are
 * read through the getters.
 */
package com.cyderex.rtx.resource;

import com.cyderex.data.blob.FileBlob;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.ws.ContentType;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.jvnet.mimepull.MIMEConfig;
import org.jvnet.mimepull.MIMEMessage;
import org.jvnet.mimepull.MIMEPart;

@SuppressWarnings("unchecked")
public class MultipartHandler {
	
	protected final RTXManager mgr;
	protected final MIMEConfig mimeCfg;
	/**
	 * Taken from the application server model; a value of zero or less turns the size limit off,
	 * since both checks require maxSize > 0.
	 */
	protected final long maxSize;
	
	//properties set after parsing
	protected String textContent;
	protected String contentType;
	/**
	 * Attachments and size build up across parse calls on the same instance; only a failed parse
	 * clears the attachment list.
	 */
	protected List<BlobWithCid> attachmentBlobs = new ArrayList<BlobWithCid>();
	protected long size = 0;
	/**
	 * Every temp file created while parsing, kept so a failed parse can delete them.
	 */
	private final List<File> tempFiles = new ArrayList<File>();
	
	/**
	 * Constructor.
	 */
	public MultipartHandler(RTXManager mgr) throws RTXException {
		mimeCfg = new MIMEConfig();
		// mimepull may spool large parts to this directory while reading.
		mimeCfg.setDir(System.getProperty("java.io.tmpdir"));
		
		this.mgr = mgr;
		this.maxSize = mgr.getModelService().getApplicationServerModel().getMaxUploadFileSize();
	}

	/**
	 * Parses a multipart message.
	 * @param  contentType Content type of the multipart message
	 * @param  multipartMessage Data of the multipart message represented as a string 
	 * @param  charset Charset, used to get the input stream of the multipart message
	 * @throws IOException Thrown if an error occurs during parsing
	 */
	public void parse(final ContentType contentType, final String multipartMessage, final Charset charset) 
		throws IOException, RTXException {
		
		// The boundary comes from the media type; without one, parsing stops with
		// IllegalArgumentException before any part is read.
		String boundary = MultipartHelper.getBoundary(contentType.mediaType);
		if (boundary == null) {
			throw new IllegalArgumentException(
				String.format("Could not find boundary in content type: %s", contentType));
		}
	
		// The message text is turned back into bytes with the caller's charset, so the part
		// contents depend on that choice.
		InputStream is = new ByteArrayInputStream(multipartMessage.getBytes(charset));
		boolean ok = false;
		try {
			parse(is, boundary, true);
			
			if (maxSize > 0 && size > maxSize) {
				throw new IOException(
					String.format("The maximum upload file size has been exceeded: request-size=%s > max-size=%s", size, maxSize));
			}
			ok = true;
		} finally {
			// ok is still false when any exception escapes, including the size-limit IOException
			// and a missing nested boundary. Then the temp files are removed and the attachments
			// dropped, while textContent, contentType and size keep whatever was set.
			if (!ok) {
				for (File f : tempFiles) {
					f.delete();
				}
				tempFiles.clear();
				attachmentBlobs.clear();
			}
		}
	}

    /**
     * first is true until a leaf part has been taken as the text content. After a nested multipart
     * part returns, first is set false in this loop, so a nested first leaf becomes the text
     * content and every later part becomes an attachment.
     */
    protected void parse(InputStream in, String boundary, boolean first) throws IOException, RTXException {
		MIMEMessage msg = null;
		try {
			msg = new MIMEMessage(in, boundary, mimeCfg); 
			for (MIMEPart part : (List<MIMEPart>)msg.getAttachments()) {
				String contentType = part.getContentType();
				if(contentType.startsWith("multipart/")) {
				    // Nested multipart
				    String subBoundary = MultipartHelper.getBoundary(part.getContentType());
		            if (subBoundary == null) {
		                throw new IllegalArgumentException(
		                    String.format("Could not find boundary in content type: %s", part.getContentType()));
		            }
		            parse(part.readOnce(), subBoundary, first);
		            first = false;
				} else if (first) {
					first = false;
					// The charset parameter of the part's content type; when it is absent, IOUtils
					// falls back to the platform default encoding.
					String charset = MultipartHelper.getCharset(contentType);

					in = part.readOnce();
					textContent = IOUtils.toString(in, charset);
					this.contentType = contentType;
				} else {
					// The file is registered before it is written, so the failure cleanup in the
					// public parse also covers a partly written file.
					File tempFile = File.createTempFile("att", ".temp");
					tempFiles.add(tempFile);
					tempFile.deleteOnExit();
					InputStream subIn = part.readOnce();
					
					OutputStream out = null; 
					try {
						out = new BufferedOutputStream(new FileOutputStream(tempFile));
						IOUtils.copy(subIn, out);
					} finally {
						// Closing flushes the buffered stream before the file length is read;
						// otherwise the size check could undercount.
						IOUtils.closeQuietly(out);
					}
					// Only attachment bytes count toward the limit; the text part is not added.
					size += tempFile.length();
					if (maxSize > 0 && size > maxSize) {
						throw new IOException(
							String.format("The maximum upload file size has been exceeded: request-size=%s > max-size=%s", size, maxSize));
					}
										
					// The name falls back from the disposition filename to the content-type name
					// to the Content-ID, as getFilename resolves it.
					String filename = MultipartHelper.getFilename(part.getHeader("Content-Disposition"), contentType, part.getContentId());
					attachmentBlobs.add(new BlobWithCid(part.getContentId(), new FileBlob(filename, tempFile)));
				}
				part.close();
			}
		} finally {
			// The message is closed even when a part fails or the size limit is exceeded.
			if(msg != null) 
				msg.close();
		}
	}

	public String getTextContent() {
		return textContent;
	}

	public String getContentType() {
		return contentType;
	}

	public List<BlobWithCid> getAttachmentBlobs() {
		// A read-only view of the live list, so later parses show through it.
		return Collections.unmodifiableList(attachmentBlobs);
	}
	
	public long getSize() {
		return size;
	}
}
