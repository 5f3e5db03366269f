/*
 * Performs the same word count as WordCount on the newer org.apache.hadoop.mapreduce API, with the
 * mapper and reducer writing through a Context. main first deletes the output directory through
 * HDFSUtils2, then configures and submits a Job. After the job succeeds, it passes the output
 * directory to HDFSUtils2 to read back the result files.
 */
package wjy.test.hadoop.mr.wordcount;

import java.io.IOException;
import java.util.StringTokenizer;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.GenericOptionsParser;

import wjy.test.hadoop.mr.utils.HDFSUtils2;

/**
 * The same word count as WordCount, written against the org.apache.hadoop.mapreduce API.
 */
public class WordCount2 {

	/**
	 * Emits (token, 1) for each whitespace-separated token of a line; the LongWritable key is the
	 * line's byte offset and is ignored.
	 */
	public static class WordCountMapper
		extends Mapper<LongWritable, Text, Text, IntWritable>
	{
		private static final IntWritable one = new IntWritable(1);
		/**
		 * Reused across calls: each write takes the pair's current contents, so setting it again
		 * for the next token is fine.
		 */
		private Text map_key = new Text();
		
		@Override
		public void map(LongWritable key, Text value, Context context) throws IOException, InterruptedException {
			StringTokenizer itr = new StringTokenizer(value.toString());
			while (itr.hasMoreTokens()) {
				map_key.set(itr.nextToken());
				context.write(map_key, one);
			}
		}
	}
	
	public static class WordCountReducer
		extends Reducer<Text, IntWritable, Text, IntWritable>
	{
		private IntWritable count = new IntWritable();
		
		@Override
		public void reduce(Text key, Iterable<IntWritable> values, Context context) throws IOException, InterruptedException {
			// An int sum overflows past Integer.MAX_VALUE occurrences of one word.
			int sum = 0;
			for (IntWritable val : values) {
				sum += val.get();
			}
			count.set(sum);
			context.write(key, count);
		}
	}

	public static void main(String[] args) throws Exception {
		Configuration conf = new Configuration();
		String[] otherArgs = new GenericOptionsParser(conf, args).getRemainingArgs();
		
		// Index 0 is the program name, and input and output are at indexes 1 and 2.
		if(otherArgs.length != 3){
	      System.err.println(" wordcount2 <in> <out>");
	      System.exit(2);
	    }
		
		// Removes an existing output directory first, because FileOutputFormat fails job
		// submission when the output path already exists.
		HDFSUtils2.HDFS_delete(conf,otherArgs[2]);
		
		Job job=Job.getInstance(conf, "wordcount2");
		job.setJarByClass(WordCount2.class);
		job.setMapperClass(WordCountMapper.class);
	    job.setReducerClass(WordCountReducer.class);
	    job.setOutputKeyClass(Text.class);
	    job.setOutputValueClass(IntWritable.class);
	    // No input format is set, so the default TextInputFormat gives (byte offset, line)
	    // records.
	    FileInputFormat.addInputPath(job,new Path(otherArgs[1]));
	    FileOutputFormat.setOutputPath(job, new Path(otherArgs[2]));
	    
	    System.out.println("input : " + otherArgs[1]);
	    System.out.println("output : " + otherArgs[2]);
	    
	    // true prints progress to the console; the return value gates the result read, so a failed
	    // job reads nothing.
	    if( job.waitForCompletion(true) ){
	    	HDFSUtils2.HDFS_ReadMultipleResultFile(conf,otherArgs[2]);
	    }
	}

}
