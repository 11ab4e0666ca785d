/*
 * Concatenates the files found at a source location on one Hadoop file system into a single new
 * file on another. main takes four arguments and builds a separate configuration for each side, so
 * source and target can be different clusters. It refuses to overwrite an existing target. It then
 * reads the source either as a directory listing or as a glob pattern, and appends each
 * non-directory entry's bytes to one output stream in the order listed. Subdirectories are
 * skipped, not descended into.
 */
package dp.bfd.hdfs.compress;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.DistributedFileSystem;
import org.apache.hadoop.io.IOUtils;

public class HDFSCopyMerge {

	public static void main(String[] args) throws IOException {
		if(args.length!=4) {
			System.out.println("Usage: DFSSCopyMerge <srcFS> <srcPath> <targetFS> <targetPath>");
			return;
		}
		
		String argSourceFs=args[0];
		String argSourcePath=args[1];
		String argTargetFs=args[2];
		String argTargetPath=args[3];
		
		Configuration sourceConfig=new Configuration(); 
		sourceConfig.set("fs.default.name", argSourceFs);
		FileSystem sourceFs=DistributedFileSystem.get(sourceConfig);
		Path sourcePath=new Path(argSourcePath);
		
		Configuration targetConfig=new Configuration(); 
		targetConfig.set("fs.default.name", argTargetFs);
		FileSystem targetFs=DistributedFileSystem.get(targetConfig);
		Path targetPath=new Path(argTargetPath);
		
		if(targetFs.exists(targetPath)){
			System.out.println("Target path exists");
			return;
		}
		
		if(!sourceFs.exists(sourcePath) && sourceFs.globStatus(sourcePath)==null) {
			throw new FileNotFoundException("Source path not found: "+argSourcePath);
		}
		
		// The target is created before the source is listed. If the listing turns out empty, the
		// loop does nothing and an empty target file is left behind.
		FSDataOutputStream out=targetFs.create(targetPath);
		try {
		      FileStatus contents[];
		      if (sourceFs.exists(sourcePath) && sourceFs.getFileStatus(sourcePath).isDirectory()) {
		    	  contents=sourceFs.listStatus(sourcePath);
		      } else {
		    	  contents=sourceFs.globStatus(sourcePath);
		      }
		      for (int i = 0; i < contents.length; i++) {
		    	  if(!contents[i].isDirectory()) {
		    		  System.out.println("("+i+"/"+contents.length+")"+"\tCopying "+contents[i].getPath().toString());
				        InputStream in = sourceFs.open(contents[i].getPath());
				        try {
				          // Passing false keeps out open after each copy, so the next file's bytes
				          // are appended to the same stream; out is closed once in the outer
				          // finally.
				          IOUtils.copyBytes(in, out, 1024*1024, false);
				        } finally {
				          in.close();
				        } 
		    	  }
		      }
		    } finally {
		      out.close();
		    }

	}

}
