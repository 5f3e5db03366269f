/*
 * Counts whitespace-separated words through a single MapReduce job on the older
 * org.apache.hadoop.mapred API and then reads the job's output back. MyMapper turns each input
 * line into one (word, 1) pair per token, the framework groups the pairs by word, and MyReducer
 * adds up the ones for each word. main parses the generic Hadoop options, wires the mapper,
 * reducer and text formats into a JobConf, runs the job to completion and only then passes the
 * output directory to HDFSUtils.
 */
package wjy.test.hadoop.mr.wordcount;

import java.io.IOException;
import java.util.Iterator;
import java.util.StringTokenizer;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.FileOutputFormat;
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

/**
 * Word count job on the org.apache.hadoop.mapred API: counts the whitespace-separated words of
 * every file in the input and writes "word<TAB>count" lines.
 */
public class WordCount {

	public static class MyMapper extends MapReduceBase implements
			Mapper<LongWritable, Text, Text, IntWritable> {

		/**
		 * Shared constant value emitted for every token, so no IntWritable is allocated per word.
		 */
		private static final IntWritable one = new IntWritable(1);
		/**
		 * One Text reused for every token; it is overwritten by set before each collect.
		 */
		private Text token = new Text();

		@Override
		public void map(LongWritable key, Text value,
				OutputCollector<Text, IntWritable> output, Reporter reporter)
				throws IOException {
			// Splits on the default StringTokenizer delimiters (space, tab, newline, carriage
			// return, form feed), so runs of whitespace yield no empty words and a blank line
			// emits nothing.
			StringTokenizer itr = new StringTokenizer(value.toString());
			while (itr.hasMoreTokens()) {
				token.set(itr.nextToken());
				output.collect(token, one);
			}
		}
	}

	/**
	 * Receives every 1 emitted for one word; for "a" in the test data the values are 1, 1, 1 and
	 * the written count is 3.
	 */
	public static class MyReducer extends MapReduceBase implements
			Reducer<Text, IntWritable, Text, IntWritable> {

		private IntWritable count = new IntWritable();

		@Override
		public void reduce(Text key, Iterator<IntWritable> value,
				OutputCollector<Text, IntWritable> output, Reporter reporter)
				throws IOException {
			int sum = 0;
			while (value.hasNext()) {
				sum += value.next().get();
			}
			count.set(sum);
			output.collect(key, count);
		}
	}

	public static void main(String[] args) throws Exception {

		JobConf conf = new JobConf(new Configuration());

		// Strips generic options such as "-fs <uri>" into conf, so only the program arguments
		// remain.
		String[] otherArgs = new GenericOptionsParser(conf, args)
				.getRemainingArgs();
		// otherArgs[0] is the program name, and input and output are at indexes 1 and 2.
		if (otherArgs.length != 3) {
			System.err.println(" wordcount1 <in> <out>");
			System.exit(2);
		}
		conf.setJobName("My WordCount");
		conf.setJarByClass(WordCount.class);
		// No separate map output types are set, so these Text/IntWritable classes also describe
		// the mapper's output.
		conf.setOutputKeyClass(Text.class);
		conf.setOutputValueClass(IntWritable.class);
		conf.setMapperClass(MyMapper.class);
		conf.setReducerClass(MyReducer.class);
		conf.setInputFormat(TextInputFormat.class);
		conf.setOutputFormat(TextOutputFormat.class);
		FileInputFormat.setInputPaths(conf, new Path(otherArgs[1]));
		FileOutputFormat.setOutputPath(conf, new Path(otherArgs[2]));
		System.out.println("input : " + otherArgs[1]);
		System.out.println("output : " + otherArgs[2]);
		// Blocks until the job ends and throws if it fails, so the result read below only happens
		// after success.
		JobClient.runJob(conf);

		HDFSUtils.HDFS_ReadMultipleResultFile(conf, otherArgs[2]);
	}
}
