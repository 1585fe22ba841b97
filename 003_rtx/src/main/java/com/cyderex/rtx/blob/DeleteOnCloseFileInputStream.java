package com.cyderex.rtx.blob;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Stream over a temporary file, which is deleted when the stream is closed.
 */
public class DeleteOnCloseFileInputStream extends FileInputStream {

  private final File file;

  public DeleteOnCloseFileInputStream(File file) throws FileNotFoundException {
    super(file);
    this.file = file;
  }

  public void close() throws IOException {
    try {
      super.close();
    } finally {
      file.delete();
    }
  }
}
