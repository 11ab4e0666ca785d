package dp.bfd.hdfs.compress;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.DistributedFileSystem;

public class HDFSFreeDiskSpace {

	private static FileSystem fs;
	
	private static long dead_threashold;
	
	public static void main(String[] args) throws IOException {
		if(args.length!=3) {
			System.out.println("Usage: HDFSFreeDiskSpace <fsname> <path> <keep_days>");
			return;
		}
		
		String fsname=args[0];
		String path=args[1];
		// The cutoff is now minus keep_days whole days in milliseconds; for example, keep_days 7
		// subtracts 604,800,000 ms.
		dead_threashold=System.currentTimeMillis() - (86400L*1000L*Long.valueOf(args[2]));
		
		System.out.println("Dead threashold is "+dead_threashold);
		
		Configuration conf=new Configuration();
		conf.set("fs.default.name", fsname);
		fs=DistributedFileSystem.get(conf);

		Path root=new Path(new Path(path),"*");
		removeOutdated(root);

	}

	
	
	/**
	 * An IOException while globbing abandons only this level. A failed delete is printed and the
	 * loop moves on to the next entry.
	 */
	private static void removeOutdated(Path root) {
		try {
			FileStatus subs[]=fs.globStatus(root);
			
			for(FileStatus sub: subs) {
				if(sub.isDirectory()) {
					removeOutdated(new Path(sub.getPath().toString()+"/*"));
				} else {
					if(sub.getModificationTime()<dead_threashold) {
						try {
							System.out.println("DELETING "+sub.getPath().toString()+" "+sub.getModificationTime());
							// The non-recursive delete is enough here, because only non-directory
							// entries reach this branch.
							fs.delete(sub.getPath(),false);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					
				}
			}
			
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

}
