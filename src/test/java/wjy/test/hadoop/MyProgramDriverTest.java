/*
 * Drives every program through MyProgramDriver against an in-process MiniDFSCluster started once
 * per class, with fixed input files written up front. run prefixes "-fs <uri>" so each program's
 * GenericOptionsParser points it at the mini cluster. output collects a job's part files into a
 * local file and sorts the lines, so assertions do not depend on reducer order. Several tests also
 * check local files the programs write, deleting them beforehand so a stale copy cannot pass.
 */
package wjy.test.hadoop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.apache.hadoop.mapred.JobConf;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wjy.test.hadoop.mr.utils.HDFSUtils;
import wjy.test.hadoop.mr.utils.HDFSUtils2;

/**
 * Runs each program through MyProgramDriver against a MiniDFSCluster, as "-fs <uri> <program> ...".
 * Local result files land in the working directory, which the build sets to target/.
 */
public class MyProgramDriverTest {

	/**
	 * Shared by all tests and set in startCluster; they stay valid until stopCluster shuts the
	 * cluster down.
	 */
	private static MiniDFSCluster cluster;
	private static FileSystem fs;
	private static String uri;

	@BeforeClass
	public static void startCluster() throws Exception {
		// Keeps the cluster's storage under the local "minidfs" directory.
		cluster = new MiniDFSCluster.Builder(new Configuration(), new File("minidfs")).build();
		fs = cluster.getFileSystem();
		uri = fs.getUri().toString();
		// Creates the user root first so the relative names given to put and to the programs
		// resolve under it.
		fs.mkdirs(new Path(HDFSUtils.getUserRootPath()));
		// Word input: "a" appears twice in a.txt and once in b.txt, "b" once in each and "c" once,
		// giving a 3, b 2, c 1.
		put("words/a.txt", "a b a\nc\n");
		put("words/b.txt", "b a\n");
		// Index input: "alpha beta\n" is 11 bytes, so "gamma" starts at offset 11, and "delta\n"
		// is 6 bytes, so "epsilon" starts at offset 6.
		put("docs/a.txt", "alpha beta\ngamma\n");
		put("docs/b.txt", "delta\nepsilon\n");
	}

	@AfterClass
	public static void stopCluster() {
		cluster.shutdown();
	}

	private static void put(String name, String content) throws Exception {
		FSDataOutputStream out = fs.create(HDFSUtils.getFilePath(name));
		out.write(content.getBytes(StandardCharsets.UTF_8));
		out.close();
	}

	private static void run(String... args) throws Exception {
		List<String> all = new ArrayList<String>(Arrays.asList("-fs", uri));
		all.addAll(Arrays.asList(args));
		MyProgramDriver.main(all.toArray(new String[0]));
	}

	// The lines of every part file of a job's output directory, sorted
	private static List<String> output(String dir) throws Exception {
		// Removes the previous result so a copy that writes nothing cannot leave an earlier run's
		// lines behind.
		new File("output.txt").delete();
		HDFSUtils2.HDFS_CopyMultipleResultFileToLocal(cluster.getConfiguration(0), dir, "output.txt");
		List<String> lines = local("output.txt");
		Collections.sort(lines);
		return lines;
	}

	private static List<String> local(String name) throws Exception {
		return Files.readAllLines(new File(name).toPath());
	}

	@Test
	public void wordcount1() throws Exception {
		run("wordcount1", "words", "wc1");
		assertEquals(Arrays.asList("a\t3", "b\t2", "c\t1"), output("wc1"));
	}

	@Test
	public void wordcount2() throws Exception {
		run("wordcount2", "words", "wc2");
		assertEquals(Arrays.asList("a\t3", "b\t2", "c\t1"), output("wc2"));
	}

	@Test
	public void index1PostsByteOffsets() throws Exception {
		run("index1", "docs", "idx1");
		// Each posting carries the byte offset of the word's line: 0 for the first lines, 11 and 6
		// for the second lines of a.txt and b.txt.
		assertEquals(Arrays.asList("alpha\tindex: [(a.txt,0)]", "alpha\tsize: 1",
				"beta\tindex: [(a.txt,0)]", "beta\tsize: 1", "delta\tindex: [(b.txt,0)]",
				"delta\tsize: 1", "epsilon\tindex: [(b.txt,6)]", "epsilon\tsize: 1",
				"gamma\tindex: [(a.txt,11)]", "gamma\tsize: 1"), output("idx1"));
	}

	// index2 and index3 fill a static cache once per JVM, so each runs once here
	private static void assertLineNumberIndex(String program) throws Exception {
		// Deleted first so the assertion sees only the offset-to-line table written by this run.
		new File("temp_index.txt").delete();
		run(program, "docs", program);
		assertEquals(Arrays.asList("a.txt\toff:0 i:1", "a.txt\toff:11 i:2", "b.txt\toff:0 i:1",
				"b.txt\toff:6 i:2"), local("temp_index.txt"));
		List<String> expected = Arrays.asList("alpha\tindex: [(a.txt,1)]", "alpha\tsize: 1",
				"beta\tindex: [(a.txt,1)]", "beta\tsize: 1", "delta\tindex: [(b.txt,1)]",
				"delta\tsize: 1", "epsilon\tindex: [(b.txt,2)]", "epsilon\tsize: 1",
				"gamma\tindex: [(a.txt,2)]", "gamma\tsize: 1");
		assertEquals(expected, output(program));
		// The program also writes the same postings to a local result.txt, already in sorted
		// order.
		assertEquals(expected, local("result.txt"));
	}

	@Test
	public void index2PostsLineNumbers() throws Exception {
		assertLineNumberIndex("index2");
	}

	@Test
	public void index3PostsLineNumbers() throws Exception {
		assertLineNumberIndex("index3");
	}

	@Test
	public void canopyDataset() throws Exception {
		// Asks for 5 generated points; each line must be "P_<i>" followed by three integer
		// features in 0..100.
		run("canopy_dataset", "5", "dataset.txt");
		List<String> lines = local("dataset.txt");
		assertEquals(5, lines.size());
		for (int i = 0; i < 5; i++) {
			String[] items = lines.get(i).split(" ");
			assertEquals("P_" + i, items[0]);
			assertEquals(4, items.length);
			for (int f = 1; f < 4; f++) {
				int value = Integer.parseInt(items[f]);
				assertTrue(value >= 0 && value <= 100);
			}
		}
	}

	@Test
	public void canopySelectorThenClustering() throws Exception {
		// Two groups far apart; P_2 and P_4 lie within T1 of P_1 and are no centers
		put("canopy/points.txt", "P_1 0 0 0\nP_2 5 5 5\nP_3 100 100 100\nP_4 30 0 0\n");
		// Of the four points only P_1 and P_3 become centers, written locally as
		// "canopy_center\t<point>" lines.
		run("canopy_selector", "canopy/points.txt", "canopy/centers");
		List<String> centers = local("canopy_center.txt");
		Collections.sort(centers);
		assertEquals(Arrays.asList("canopy_center\tP_1 0 0 0", "canopy_center\tP_3 100 100 100"),
				centers);

		// P_5 is 100 and more from both centers
		fs.copyFromLocalFile(new Path(new File("canopy_center.txt").getAbsolutePath()),
				HDFSUtils2.getFilePath("canopy/canopy_center.txt"));
		put("canopy/all.txt", "P_1 0 0 0\nP_2 5 5 5\nP_3 100 100 100\nP_4 95 95 95\nP_5 100 0 0\n");
		run("canopy_clustering", "canopy/canopy_center.txt", "canopy/all.txt", "canopy/clusters");
		// P_2 and P_4 are each about 8.7 from their center, while P_5 is 100 from P_1 and about
		// 141 from P_3, so it lands under UCAT; every group ends with a total_size line.
		List<String> expected = Arrays.asList("P_1\tP_1 0 0 0", "P_1\tP_2 5 5 5",
				"P_1\ttotal_size 2", "P_3\tP_3 100 100 100", "P_3\tP_4 95 95 95",
				"P_3\ttotal_size 2", "UCAT\tP_5 100 0 0", "UCAT\ttotal_size 1");
		assertEquals(expected, output("canopy/clusters"));
		List<String> copied = local("canopy_clustering.txt");
		Collections.sort(copied);
		assertEquals(expected, copied);

		// Centers that cannot be read fail the job, which then copies no result
		new File("canopy_clustering.txt").delete();
		run("canopy_clustering", "canopy/missing.txt", "canopy/all.txt", "canopy/clusters");
		assertFalse(new File("canopy_clustering.txt").exists());
	}

	@Test
	public void hdfsUtilsErrorPaths() throws Exception {
		// HDFSUtils takes a JobConf and HDFSUtils2 a Configuration, both built from the cluster's
		// configuration.
		JobConf jobConf = new JobConf(cluster.getConfiguration(0));
		Configuration conf = cluster.getConfiguration(0);
		put("util/dir/part-00000", "x\n");

		// A missing path is not deleted; an existing directory goes with its contents
		assertFalse(HDFSUtils.HDFS_delete(jobConf, "util/missing"));
		assertFalse(HDFSUtils2.HDFS_delete(conf, "util/missing"));
		put("util/gone/part-00000", "x\n");
		assertTrue(HDFSUtils2.HDFS_delete(conf, "util/gone"));
		assertFalse(fs.exists(HDFSUtils2.getFilePath("util/gone")));

		// Copying a directory as one file leaves an empty local file
		HDFSUtils.HDFS_CopyResultFileToLocal(jobConf, "util/dir", "single1.txt");
		HDFSUtils2.HDFS_CopyResultFileToLocal(conf, "util/dir", "single2.txt");
		assertEquals(0, new File("single1.txt").length());
		assertEquals(0, new File("single2.txt").length());

		// A path that is not a directory writes no local file at all
		new File("multi.txt").delete();
		HDFSUtils.HDFS_CopyMultipleResultFileToLocal(jobConf, "util/missing", "multi.txt");
		HDFSUtils2.HDFS_CopyMultipleResultFileToLocal(conf, "util/dir/part-00000", "multi.txt");
		assertFalse(new File("multi.txt").exists());

		// Only part files are copied
		put("util/dir/_SUCCESS", "skip\n");
		HDFSUtils.HDFS_CopyMultipleResultFileToLocal(jobConf, "util/dir", "multi1.txt");
		HDFSUtils2.HDFS_CopyMultipleResultFileToLocal(conf, "util/dir", "multi2.txt");
		assertEquals(Arrays.asList("x"), local("multi1.txt"));
		assertEquals(Arrays.asList("x"), local("multi2.txt"));
	}
}
