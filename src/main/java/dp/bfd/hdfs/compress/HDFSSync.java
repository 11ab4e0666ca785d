/*
 * Uploads files from the local file system to a remote Hadoop file system, mirroring the directory
 * layout and appending a suffix to each file name. main reads the source, target, suffix and
 * optional target file system URI, then calls sync, which recurses through the tree. Names
 * starting with a dot are skipped, and files modified since the start of the current hour are left
 * for a later run. A file is copied unless the remote copy is at least as new and at least as
 * large. The static file system handles must be set in main before sync runs.
 */
package dp.bfd.hdfs.compress;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.FileUtil;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.DistributedFileSystem;

public class HDFSSync {

	private static FileSystem localFS;
	private static FileSystem remoteFS;
	
	private static String suffix;
	
	public static void main(String[] args) throws IOException {
		
		if(args.length<3) {
			System.out.println("Usage: HDFSSync <source_dir> <target_dir> <suffix> [<targetFS>]");
			System.exit(0);
		}
		
		String localDir=args[0];
		String remoteDir=args[1];
		// Replacing slashes keeps the suffix inside the file name: "a/b" becomes "a_b", so x.log
		// is uploaded as x.loga_b.
		suffix=args[2].replace('/', '_');
		
		Configuration remoteConf=new Configuration();
		// Without a fourth argument, the remote side uses whatever default file system the loaded
		// configuration names.
		if(args.length>=4)
			remoteConf.set("fs.default.name", args[3]);
		
		localFS=DistributedFileSystem.getLocal(new Configuration());
		remoteFS=DistributedFileSystem.get(remoteConf);
		
		Path localPath=new Path(localDir);
		if(localFS.exists(localPath)) {
			System.out.println("Local DIR: "+localDir+" exists. OK");
		} else {
			System.exit(0);
		}
		
		Path remotePath=new Path(remoteDir);

		sync(localPath,remotePath);
		
		// Releases every cached FileSystem instance, including both handles opened above.
		FileSystem.closeAll();
		
		
	}
	
	private static void sync(Path local,Path remote) throws IOException {

		//if not exists, return
		if(!localFS.exists(local)) {
			return;
		}
		
		// A leading dot skips directories as well as files, so an entire hidden subtree is
		// ignored.
		if(local.getName().startsWith(".")) {
			return;
		}
		
		//if not a file, sync each entry of this directory
		if(!localFS.isFile(local)) {
			System.out.println("DIVING into subdirectory "+local.toString());
			
			for(Path p : FileUtil.stat2Paths(localFS.globStatus(new Path(local.toString()+"/*")))) {
				sync(p ,new Path(remote.toString()+"/"+p.getName()));
			}
			return;
		}

		long file_modtime = localFS.getFileStatus(local).getModificationTime();

		// Truncating to the hour in the local time zone gives the last rolling boundary. At 14:37
		// it is 14:00, so a file modified at 14:05 waits until a run after 15:00.
		Calendar now_d =Calendar.getInstance();
		now_d.set(Calendar.MINUTE,0);
		now_d.set(Calendar.SECOND,0); 
		now_d.set(Calendar.MILLISECOND,0);
		long lastRolling=now_d.getTimeInMillis(); 		//use ROLLING time to determine the new files
		if(lastRolling<file_modtime) {
			SimpleDateFormat formater=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			System.out.println("SKIP "+local.toString()+" for newer than Last-Rolling time (Mod.Time: "+formater.format(new Date(file_modtime))+") (Last-Rolling:"+formater.format(new Date(lastRolling))+").");
			return;
		}


		
		
		// The suffix is appended to the full path string, so it is added to the file name and not
		// inserted as a directory.
		Path remote_with_suffix=new Path(remote.toString()+suffix);
		
		if(remoteFS.exists(remote_with_suffix)) {
			
			//skip the upload if the remote copy is at least as new and at least as large as the local file
			boolean isRemoteNewer=localFS.getFileStatus(local).getModificationTime()<=remoteFS.getFileStatus(remote_with_suffix).getModificationTime();
			boolean isRemoteLarger=localFS.getFileStatus(local).getLen()<=remoteFS.getFileStatus(remote_with_suffix).getLen();
			if(isRemoteNewer && isRemoteLarger) {
				System.out.println("SKIP "+local.toString()+" for HDFS is newer and larger");
				return;
			}
		} 
		
		
		System.out.println("COPYING "+local.toString()+" TO "+remote_with_suffix.toString());
		// Passing false keeps the local source file after copying.
		FileUtil.copy(localFS, local, remoteFS, remote_with_suffix, false, new Configuration());
		

	}

}
