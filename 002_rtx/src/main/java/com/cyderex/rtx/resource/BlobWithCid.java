/*
 * Immutable pairing of a blob with the MIME Content-ID it arrived under; toString appends that ID
 * to the blob's own text.
 */
package com.cyderex.rtx.resource;

import com.cyderex.data.blob.Blob;

public final class BlobWithCid {
	public final String cid;
	public final Blob blob;

	public BlobWithCid(final String cid, final Blob blob) {
		this.cid = cid;
		this.blob = blob;
	}
	
	@Override
	public String toString() {
		return blob.toString() + "[CID:" + cid + "]";
	}
}
