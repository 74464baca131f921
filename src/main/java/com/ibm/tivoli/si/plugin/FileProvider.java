/*
 * Subclasses the support-library FileProvider unchanged, giving it this package's name.
 */
package com.ibm.tivoli.si.plugin;

public class FileProvider extends android.support.v4.content.FileProvider {}
