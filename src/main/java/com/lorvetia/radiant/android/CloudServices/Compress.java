/*
 * Packs a list of images into one zip archive at the given path, storing each image under an entry
 * named by its key plus the file's extension. Each file is read from its folder and file name and
 * copied in through a 2048-byte buffer. Construct with the images and target path, then call zip;
 * errors are printed, not thrown, so a partial archive can remain.
 */
package com.lorvetia.radiant.android.CloudServices;

import android.util.Log;

import com.lorvetia.radiant.shared.RADIANTImage;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Compress {
	  private static final int BUFFER = 2048;

	  private List<RADIANTImage> _images;
	  private String _zipFile;

	  public Compress(List<RADIANTImage> images, String zipFile) {
	    _images = images;
	    _zipFile = zipFile;
	  }

	  public void zip() {
	    BufferedInputStream origin = null;
	    ZipOutputStream out = null;
	    try
	    {
	      FileOutputStream dest = new FileOutputStream(_zipFile);
	      out = new ZipOutputStream(new BufferedOutputStream(dest));
	      byte data[] = new byte[BUFFER];
	      for(RADIANTImage i : _images) {
	    	  Log.v("Compress", "Adding: " + i.get_file());
	    	  FileInputStream fi = new FileInputStream(i.get_folder() + "/" + i.get_file());
	    	  origin = new BufferedInputStream(fi, BUFFER);
	    	  // Entry name is the key plus the extension from the last dot, e.g. key "ab12" and
	    	  // file "scan.png" give "ab12.png". With no dot, lastIndexOf gives -1, substring
	    	  // throws, and the loop ends in the catch.
	    	  ZipEntry entry = new ZipEntry(i.get_key() + i.get_file().substring(i.get_file().lastIndexOf(".")));
	    	  out.putNextEntry(entry);
	    	  int count;
	    	  while ((count = origin.read(data, 0, BUFFER)) != -1) {
	    		  out.write(data, 0, count);
	    	  }
	    	  origin.close();
	      }  
	      out.close();
	    } catch(Exception e) {
	      e.printStackTrace();
	    } finally {
	      // After a failure too, the files are closed and the entries written so far are finished.
	      try {
	        if (origin != null)
	          origin.close();
	        if (out != null)
	          out.close();
	      } catch(Exception e) {
	        e.printStackTrace();
	      }
	    }

	  }
}
