/*
 * Extracts a zip archive, given as a file path or an open stream, into a target folder. Each
 * constructor creates that folder first, and unzip then walks the entries once, creating
 * subfolders as needed, and closes the stream. Failures are logged, not thrown, so extraction can
 * stop part way.
 */
package com.lorvetia.radiant.android.CloudServices;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Decompress {
	  private String _location;
	  private ZipInputStream _zin;
	  private String _zipFile;
	  public Decompress(String zipFile, String location) {
	    try 
	    {
	      FileInputStream fin = new FileInputStream(zipFile);
	      _zin = new ZipInputStream(fin);
	      _location = location;
	      _dirChecker("");
	    } catch(Exception e) {
	      Log.e("Decompress", "constructor", e);
	    }
	  }
	  public Decompress(ZipInputStream is, String location) {
		  _zin = is;
		  _location = location;
	      _dirChecker("");
	  }
	  public void unzip()
	  {
	    try  
	    {
	      ZipEntry ze = null;
	      byte[] buffer = new byte[1024];
	      while ((ze = _zin.getNextEntry()) != null) 
	      { 
	        if(ze.isDirectory()) {
	          _dirChecker(ze.getName());
	        } else {
		      File f = new File(_location + "/" + ze.getName());
		      // Skip entries whose names would place them outside the target folder
		      if(!f.getCanonicalPath().startsWith(new File(String.valueOf(_location)).getCanonicalPath() + File.separator)) {
		        _zin.closeEntry();
		        continue;
		      }
			  // A file entry can arrive without a directory entry before it, so its parent folders
			  // are made here.
			  f.getParentFile().mkdirs();
	          FileOutputStream fout = new FileOutputStream(_location + "/" + ze.getName());
	          int length;
        	  // read returns bytes of the current entry only and gives -1 at that entry's end.
        	  while ((length = _zin.read(buffer)) > 0) {
        		  fout.write(buffer, 0, length);
        	  }
	          _zin.closeEntry();
	          fout.close();
	        }
	      }
	      _zin.close();
	    } catch(Exception e) {
	      Log.e("Decompress", "unzip", e);
	    }
	  }
	  private void _dirChecker(String dir) {
	    File f = new File(_location, dir);
	    if(!f.isDirectory()) {
	      f.mkdirs();
	    }
	  }
}
