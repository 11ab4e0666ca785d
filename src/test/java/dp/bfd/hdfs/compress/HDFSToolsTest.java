/*
 * Integration tests for three command-line tools, run against an in-process HDFS cluster that
 * starts once for the whole class and is shared by every test. Each test calls a tool's main with
 * the cluster URI and then checks the result through helpers that write and read cluster files
 * with a FileSystem. The tests use separate directories, but the free-space run scans the whole
 * root, so any file older than two days anywhere on the cluster would be deleted too.
 */
package dp.bfd.hdfs.compress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.apache.hadoop.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HDFSToolsTest {

	private static MiniDFSCluster cluster;
	private static String uri;

	@Rule
	public TemporaryFolder local=new TemporaryFolder();

	@BeforeClass
	public static void startCluster() throws IOException {
		cluster=new MiniDFSCluster.Builder(new Configuration()).build();
		uri=cluster.getURI().toString();
	}

	@AfterClass
	public static void stopCluster() {
		cluster.shutdown();
	}

	private static FileSystem fs() throws IOException {
		return FileSystem.get(cluster.getURI(), new Configuration());
	}

	private static void write(String path, String text) throws IOException {
		FSDataOutputStream out=fs().create(new Path(path));
		out.write(text.getBytes());
		out.close();
	}

	private static String read(String path) throws IOException {
		return new String(IOUtils.readFullyToByteArray(fs().open(new Path(path))));
	}

	@Test
	public void copyMergeConcatenatesFilesOfDirectoryOrGlobAndKeepsExistingTarget() throws IOException {
		write("/cm/a.log", "A");
		write("/cm/b.txt", "B");
		write("/cm/sub/c.log", "C");
		// Merging a directory takes only its direct files, so sub/c.log is left out and the result
		// is "AB".
		HDFSCopyMerge.main(new String[] {uri, "/cm", uri, "/merged"});
		assertEquals("AB", read("/merged"));
		HDFSCopyMerge.main(new String[] {uri, "/cm/*.log", uri, "/globbed"});
		assertEquals("A", read("/globbed"));
		// /merged already exists, so this run must leave it as "AB" rather than overwrite it with
		// "A".
		HDFSCopyMerge.main(new String[] {uri, "/cm/*.log", uri, "/merged"});
		assertEquals("AB", read("/merged"));
		try {
			// A missing source must throw FileNotFoundException and must not create the target.
			HDFSCopyMerge.main(new String[] {uri, "/cm/missing", uri, "/none"});
			fail();
		} catch(FileNotFoundException e) {
			assertFalse(fs().exists(new Path("/none")));
		}
	}

	@Test
	public void freeDiskSpaceDeletesOnlyFilesOlderThanKeepDays() throws IOException {
		// Three days in milliseconds, since 86400000 is 24*3600*1000; with a keep value of 2 these
		// files fall outside the window.
		long old=System.currentTimeMillis()-3*86400000L;
		for(String p : new String[] {"/fds/old", "/fds/new", "/fds/d/old", "/fds/d/new"}) {
			write(p, p);
			if(p.endsWith("old"))
				fs().setTimes(new Path(p), old, old);
		}
		HDFSFreeDiskSpace.main(new String[] {uri, "/", "2"});
		assertFalse(fs().exists(new Path("/fds/old")));
		assertFalse(fs().exists(new Path("/fds/d/old")));
		assertTrue(fs().exists(new Path("/fds/new")));
		assertTrue(fs().exists(new Path("/fds/d/new")));
	}

	@Test
	public void syncUploadsOldVisibleFilesWithSuffixOnlyWhenRemoteIsOlderOrSmaller() throws IOException {
		// Two hours ago, so a, b and the hidden file count as old, while new.log, written now, is
		// skipped.
		long beforeLastHour=System.currentTimeMillis()-2*3600000L;
		File a=local.newFile("a.log");
		File b=new File(local.newFolder("sub"), "b.log");
		File hidden=local.newFile(".hidden");
		for(File old : new File[] {a, b, hidden}) {
			Files.write(old.toPath(), old.getName().getBytes());
			old.setLastModified(beforeLastHour);
		}
		Files.write(local.newFile("new.log").toPath(), "N".getBytes());
		// The expected names show the suffix added with its slash turned into an underscore, and
		// local subfolders mirrored under /sync.
		String[] args={local.getRoot().getPath(), "/sync", ".node/1", uri};

		HDFSSync.main(args);
		assertEquals("a.log", read("/sync/a.log.node_1"));
		assertEquals("b.log", read("/sync/sub/b.log.node_1"));
		assertFalse(fs().exists(new Path("/sync/new.log.node_1")));
		assertFalse(fs().exists(new Path("/sync/.hidden.node_1")));

		long uploaded=fs().getFileStatus(new Path("/sync/a.log.node_1")).getModificationTime();
		// With nothing changed, a second run must not rewrite the file, so its modification time
		// stays the same.
		HDFSSync.main(args);
		assertEquals(uploaded, fs().getFileStatus(new Path("/sync/a.log.node_1")).getModificationTime());

		// Puts the remote copy just before the local file's time so the next run uploads it again;
		// -1 leaves the access time unchanged.
		fs().setTimes(new Path("/sync/sub/b.log.node_1"), beforeLastHour-1, -1);
		HDFSSync.main(args);
		assertTrue(fs().getFileStatus(new Path("/sync/sub/b.log.node_1")).getModificationTime()>beforeLastHour);

		// The old timestamp is restored, so only the larger size can trigger the re-upload.
		Files.write(a.toPath(), "a.log grown".getBytes());
		a.setLastModified(beforeLastHour);
		HDFSSync.main(args);
		assertEquals("a.log grown", read("/sync/a.log.node_1"));
	}
}
