/*
 * Builds a line-numbered inverted index in two MapReduce passes that share the temp_index
 * directory. The first pass (MyPreIndexMapper, MyPreIndexReducer) groups every line's byte offset
 * by file name, sorts the offsets, and writes "file off:N i:K" records that map each offset to its
 * 1-based line number. In the second pass, MyMapper loads those records into a static cache when
 * configured, tags each lowercased token with "(file,line)", and MyReducer joins the tags per
 * token. main must run the passes in that order, reuses one JobConf for both, and copies each
 * result to a local file.
 */
package wjy.test.hadoop.mr.index;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.FileOutputFormat;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.JobClient;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.MapReduceBase;
import org.apache.hadoop.mapred.Mapper;
import org.apache.hadoop.mapred.OutputCollector;
import org.apache.hadoop.mapred.Reducer;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.mapred.TextInputFormat;
import org.apache.hadoop.mapred.TextOutputFormat;
import org.apache.hadoop.util.GenericOptionsParser;

import wjy.test.hadoop.mr.utils.HDFSUtils;

public class Indexing2 {

	//用于保存索引临时结果，
	private static final String TEMP_INDEX = "temp_index";

	public static class MyMapper extends MapReduceBase implements
			Mapper<LongWritable, Text, Text, Text> {

		private Text token = new Text();
		private Text textIndex = new Text();
		/**
		 * Static, so the cache lives in the task JVM and is shared by every MyMapper instance
		 * there; outer keys are file names, inner maps go from a line's byte offset to its line
		 * number.
		 */
		private static Map<String, Map<Long, Integer>> cacheMap = new HashMap<String, Map<Long, Integer>>();
		/**
		 * Set before loading starts, so a load that fails partway is not repeated by later mappers
		 * in the same JVM.
		 */
		private static boolean cacheFlag = false;

		/**
		 * The framework calls this once per mapper before any map call; loading errors are only
		 * printed, and map then falls back to raw offsets for files missing from the cache.
		 */
		public void configure(JobConf job) {
			try {
				System.out.println("call CacheInit");
				cacheInit(job);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Reads one part file of the pre-index output and merges its records into cacheMap,
		 * creating the inner map the first time a file name appears.
		 */
		private void cache_internal(JobConf conf, Path path) throws Exception {

			FileSystem hdfs = FileSystem.get(conf);
			
			BufferedReader bufferedReader = new BufferedReader(
					new InputStreamReader(hdfs.open(path)));
			// 按行读取文件，从中取出索引信息
			try {
				String line = null;
				String[] split = null;
				while ((line = bufferedReader.readLine()) != null) {
					// For a line "a.txt\toff:12 i:2", the split gives ["a.txt","off:12","i:2"];
					// the parts after the colons become key 12 and value 2 in the inner map for
					// a.txt.
					split = line.split("\\s+");

					Map<Long, Integer> map = cacheMap.get(split[0]);
					if (map == null) {
						cacheMap.put(split[0], new HashMap<Long, Integer>());
						map = cacheMap.get(split[0]);
					}
					// A line that fails to parse, e.g. with fewer than three fields, jumps to the
					// empty catch and ends reading of this file; entries put before it stay
					// cached.
					long key = Long.valueOf(split[1].split(":")[1]);
					int value = Integer.valueOf(split[2].split(":")[1]);
					map.put(key, value);
					System.out.println("put key : " + key + " value : "
							+ value);
				}

			} catch (Exception e) {
			} finally {
				// The finally block closes the HDFS stream whether the loop ends normally or on an
				// exception.
				bufferedReader.close();
			}
		}

		private void cacheInit(JobConf conf) throws Exception {

			// Only the first call in a JVM gets past this point; later mappers reuse whatever it
			// loaded.
			if (cacheFlag) {
				return;
			}
			cacheFlag = true;

			Path path = HDFSUtils.getFilePath(TEMP_INDEX);

			FileSystem fs = FileSystem.get(conf);
			// Without the directory the cache stays empty, and every token is tagged with its
			// plain byte offset.
			if (!fs.exists(path)) {
				System.out.println(path.getName() + " does not exist");
				return;
			}

			FileStatus[] fileStatuses = fs.listStatus(path);
			for (FileStatus file : fileStatuses) {
				// Only entries whose names contain "part" are parsed, which selects the reducer
				// output files and skips other entries in the directory.
				if (file.isFile() && file.getPath().getName().contains("part")) {
					cache_internal(conf, file.getPath());
				}
			}
		}

		@Override
		public void map(LongWritable key, Text value,
				OutputCollector<Text, Text> output, Reporter reporter)
				throws IOException {

			System.out.println("key = " + key);
			FileSplit fileSplit = (FileSplit) reporter.getInputSplit();
			String fileName = fileSplit.getPath().getName();
			Long offset = key.get();

			String s = null;
			System.out.println("offset = " + offset);
			System.out.println("fileName = " + fileName);
			// There are three outcomes: if the file is cached with this offset, the tag is
			// "(a.txt,2)" using the line number; if the file is cached but the offset is absent,
			// it is "(a.txt,!12)", where "!" marks a raw offset; if the file is not cached at all,
			// it is "(a.txt,12)", a raw offset with no marker.
			Map<Long, Integer> map = cacheMap.get(fileName);
			if (map != null) {
				Integer tempValue = map.get(offset);
				if (tempValue != null) {
					s = "(" + fileName + "," + tempValue + ")";
				} else {
					s = "(" + fileName + ",!" + offset + ")";
				}
			} else {
				// 若未找到索引文件，则用偏移值作索引
				s = "(" + fileName + "," + offset + ")";
			}

			textIndex.set(s);
			// Lowercasing plus the extra delimiters (space, tab and the listed punctuation) make
			// "Word," and "word" the same token; runs of delimiters produce no empty tokens.
			StringTokenizer itr = new StringTokenizer(value.toString()
					.toLowerCase(), " ,;:!?().\"	'-=[]/*+%{}");
			while (itr.hasMoreTokens()) {
				token.set(itr.nextToken());
				output.collect(token, textIndex);
			}

		}
	}

	/**
	 * Emits (file name, line offset) for every line and ignores the line's text, so one reduce
	 * call receives all offsets of a file.
	 */
	public static class MyPreIndexMapper extends MapReduceBase implements
			Mapper<LongWritable, Text, Text, LongWritable> {

		private Text textKey = new Text();

		@Override
		public void map(LongWritable key, Text value,
				OutputCollector<Text, LongWritable> output, Reporter reporter)
				throws IOException {
			FileSplit fileSplit = (FileSplit) reporter.getInputSplit();
			String fileName = fileSplit.getPath().getName();
			textKey.set(fileName);
			output.collect(textKey, key);

		}
	}

	public static class MyPreIndexReducer extends MapReduceBase implements
			Reducer<Text, LongWritable, Text, Text> {

		private Text textOut = new Text();

		@Override
		public void reduce(Text key, Iterator<LongWritable> value,
				OutputCollector<Text, Text> output, Reporter reporter)
				throws IOException {
			// Offsets arrive in no guaranteed order, so they are buffered and sorted ascending;
			// because byte offsets grow with line order, each rank is the 1-based line number.
			List<Long> list = new ArrayList<Long>();

			while (value.hasNext()) {

				list.add(value.next().get());
			}

			// 根据偏移值排序
			Collections.sort(list, new Comparator<Long>() {
				@Override
				public int compare(Long o1, Long o2) {
					return o1.compareTo(o2);
				}
			});

			// e.g. offsets 0, 12 and 30 yield "off:0 i:1", "off:12 i:2" and "off:30 i:3";
			// TextOutputFormat writes the file name and a tab before each, the layout
			// cache_internal parses.
			int i = 1;
			for (Long l : list) {
				textOut.set("off:" + l + " " + "i:" + i);
				output.collect(key, textOut);
				i++;
			}

		}
	}

	/**
	 * Joins the tags per token as Indexing.MyReducer does: comma-separated "index: [...]" chunks
	 * are flushed whenever fewer than 1024 of the 1048576 reserved chars remain, followed by one
	 * "size: N" line with the total tag count.
	 */
	public static class MyReducer extends MapReduceBase implements
			Reducer<Text, Text, Text, Text> {

		private Text textOut = new Text();

		@Override
		public void reduce(Text key, Iterator<Text> value,
				OutputCollector<Text, Text> output, Reporter reporter)
				throws IOException {

			int sum = 0;

			StringBuilder sb = new StringBuilder(1024 * 1024);
			while (value.hasNext()) {

				if (sb.length() <= 0) {
					sb.append(value.next().toString());
				} else {
					sb.append("," + value.next().toString());
				}
				sum++;

				// 缓冲区将满时先输出一段
				if (1024 * 1024 - sb.length() < 1024) {
					textOut.set("index: [" + sb.toString() + "]");
					output.collect(key, textOut);
					sb.setLength(0);
				}
			}
			if (sb.length() > 0) {
				textOut.set("index: [" + sb.toString() + "]");
				output.collect(key, textOut);
				sb.setLength(0);
			}
			System.out.println("Key = " + key + " : " + sum);
			textOut.set("size: " + sum);
			output.collect(key, textOut);
		}
	}

	// 获取偏移值到实际行号的映射，用于创建索引
	public static void makeOffsetToLineNumberIndex(JobConf conf, String input,
			String output) throws Exception {
		HDFSUtils.HDFS_delete(conf, output); // 清除文件名在输出文件中，保证启动程序时不会报文件错误

		conf.setJobName("My Index2 Preprocessing");
		conf.setJarByClass(Indexing2.class);
		conf.setOutputKeyClass(Text.class);
		conf.setOutputValueClass(Text.class);
		conf.setMapOutputKeyClass(Text.class);
		// The map output value type (LongWritable) differs from the final output type (Text), so
		// it has to be set separately.
		conf.setMapOutputValueClass(LongWritable.class);
		conf.setMapperClass(MyPreIndexMapper.class);
		conf.setReducerClass(MyPreIndexReducer.class);
		conf.setInputFormat(TextInputFormat.class);
		conf.setOutputFormat(TextOutputFormat.class);
		FileInputFormat.setInputPaths(conf, new Path(input));
		FileOutputFormat.setOutputPath(conf, new Path(output));
		System.out.println("make index of file : " + input + " into " + output);
		// Blocks until the pass ends and throws on failure, so main never starts the index pass
		// after a failed pre-index.
		JobClient.runJob(conf);

	}

	// 创建索引
	public static void makeIndex(JobConf conf, String input, String output)
			throws Exception {
		HDFSUtils.HDFS_delete(conf, output); // 清除文件名在输出文件中，保证启动程序时不会报文件错误

		conf.setJobName("My Index2");
		conf.setJarByClass(Indexing2.class);
		conf.setOutputKeyClass(Text.class);
		conf.setOutputValueClass(Text.class);
		conf.setMapOutputKeyClass(Text.class);
		// Must be set back to Text because main passes in the same JobConf the pre-index pass left
		// at LongWritable; the mapper and reducer classes below are likewise overwritten.
		conf.setMapOutputValueClass(Text.class);
		conf.setMapperClass(MyMapper.class);
		conf.setReducerClass(MyReducer.class);
		conf.setInputFormat(TextInputFormat.class);
		conf.setOutputFormat(TextOutputFormat.class);
		// Reads the same input as the pre-index pass, so the file names and offsets the mapper
		// looks up are the ones that pass recorded.
		FileInputFormat.setInputPaths(conf, new Path(input));
		FileOutputFormat.setOutputPath(conf, new Path(output));
		System.out.println("make index of file : " + input + " into " + output);
		JobClient.runJob(conf);

	}

	public static void main(String[] args) throws Exception {

		JobConf conf = new JobConf(new Configuration());

		String[] otherArgs = new GenericOptionsParser(conf, args)
				.getRemainingArgs();
		System.out.println("args.length" + args.length);
		// Only the second (input) and third (output) remaining arguments are used.
		if (otherArgs.length != 3) {
			System.err.println(" index <in> <out>");
			System.exit(2);
		}

		// Local copies from an earlier run are deleted before either pass starts.
		File f1 = new File(TEMP_INDEX + ".txt");
		File f2 = new File("result.txt");
		if (f1.exists()) {
			f1.delete();
		}
		if (f2.exists()) {
			f2.delete();
		}

		// 获取偏移值到实际行号的映射
		makeOffsetToLineNumberIndex(conf, otherArgs[1], TEMP_INDEX);
		// 输出多个结果文件内容到本地文件
		HDFSUtils.HDFS_CopyMultipleResultFileToLocal(conf, TEMP_INDEX,
				TEMP_INDEX + ".txt");

		// 以输入目录作为输入，创建索引
		makeIndex(conf, otherArgs[1], otherArgs[2]);

		// 输出多个结果文件内容到单个文件
		HDFSUtils.HDFS_CopyMultipleResultFileToLocal(conf, otherArgs[2],
				"result.txt");

	}
}
