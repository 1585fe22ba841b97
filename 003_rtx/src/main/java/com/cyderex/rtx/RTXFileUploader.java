/*
 * Creates the target File for an upload from a UI directory, a default directory and an extension.
 */
package com.cyderex.rtx;

import java.io.File;

public interface RTXFileUploader {
  public File createFile(String uiDir, File defaultDir, String extension, RTXManager rtxManager);
}
