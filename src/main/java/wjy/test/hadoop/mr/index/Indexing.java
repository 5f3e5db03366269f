/*
 * Builds an inverted index in one MapReduce pass. MyMapper tags every whitespace-separated token
 * of a line with "(file,offset)", where offset is the line's starting byte position supplied by
 * TextInputFormat. MyReducer joins all tags for a token into one or more "index: [...]" lines,
 * followed by a "size: N" count line. main configures the job from the command line, blocks until
 * it ends, then passes the output directory to HDFSUtils for printing.
 */
package wjy.test.hadoop.mr.index;

import java.io.IOException;
import java.util.Iterator;
import java.util.StringTokenizer;

import org.apache.hadoop.conf.Configuration;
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

public class Indexing {

    public static class MyMapper extends MapReduceBase implements
            Mapper<LongWritable, Text, Text, Text> {

        /**
         * Both Text fields are reused for every record; collect writes out their current contents,
         * so resetting them on the next call does not change pairs already emitted.
         */
        private Text token = new Text();
        private Text textIndex = new Text();

        @Override
        public void map(LongWritable key, Text value,
                OutputCollector<Text, Text> output, Reporter reporter) throws IOException {

            FileSplit fileSplit = (FileSplit) reporter.getInputSplit();
            String fileName = fileSplit.getPath().getName();
            Long offset = key.get();

            // Built once per line and shared by all its tokens; e.g. a line starting at byte 57 of
            // a.txt tags every word on it with "(a.txt,57)".
            String s = "(" + fileName + "," + offset + ")";
            textIndex.set(s);
            // Default StringTokenizer delimiters are whitespace only, so punctuation stays
            // attached to words and case is kept, unlike Indexing2.
            StringTokenizer itr = new StringTokenizer(value.toString());

            while (itr.hasMoreTokens()) {
                token.set(itr.nextToken());
                output.collect(token, textIndex);
            }

        }
    }

    public static class MyReducer extends MapReduceBase implements
            Reducer<Text, Text, Text, Text> {

        private Text textOut = new Text();

        @Override
        public void reduce(Text key, Iterator<Text> value,
                OutputCollector<Text, Text> output, Reporter reporter) throws IOException {

            int sum = 0;

            // Tags accumulate here comma-separated; once fewer than 1024 of the 1048576 reserved
            // chars remain, the chunk is emitted as its own index line and the builder is cleared,
            // so a frequent token yields several index lines.
            StringBuilder sb = new StringBuilder(1024 * 1024);
            while (value.hasNext()) {

                // A comma goes only between tags, so each chunk starts without one:
                // "(a.txt,0),(a.txt,12)" and, after a flush, "(b.txt,5)".
                if (sb.length() <= 0) {
                    sb.append(value.next().toString());
                } else {
                    sb.append("," + value.next().toString());
                }
                sum++;

                //缓冲区将满时先输出一段
                if (1024 * 1024 - sb.length() < 1024) {
                    textOut.set("index: [" + sb.toString() + "]");
                    output.collect(key, textOut);
                    sb.setLength(0);
                }
            }
            // Emits what remains after the last flush; the builder is empty here only when the
            // final tag itself triggered a flush.
            if (sb.length() > 0) {
                textOut.set("index: [" + sb.toString() + "]");
                output.collect(key, textOut);
                sb.setLength(0);
            }
            System.out.println("Key = " + key + " : " + sum);
            // sum counts tags across all chunks, so the size line gives the key's total, e.g. 3
            // for a word found on three lines.
            textOut.set("size: " + sum);
            output.collect(key, textOut);
        }
    }

    public static void main(String[] args) throws Exception {

        JobConf conf = new JobConf(new Configuration());

        String[] otherArgs = new GenericOptionsParser(conf, args)
                .getRemainingArgs();
        System.out.println("args.length" + args.length);
        // Exactly three arguments must remain after generic Hadoop options; only the second
        // (input) and third (output) are read.
        if (otherArgs.length != 3) {
            System.err.println(" index <in> <out>");
            System.exit(2);
        }
        conf.setJobName("My Index");
        conf.setJarByClass(Indexing.class);
        conf.setOutputKeyClass(Text.class);
        conf.setOutputValueClass(Text.class);
        conf.setMapperClass(MyMapper.class);
        conf.setReducerClass(MyReducer.class);
        conf.setInputFormat(TextInputFormat.class);
        conf.setOutputFormat(TextOutputFormat.class);
        FileInputFormat.setInputPaths(conf, new Path(otherArgs[1]));
        FileOutputFormat.setOutputPath(conf, new Path(otherArgs[2]));
        System.out.println("input : " + otherArgs[1]);
        System.out.println("output : " + otherArgs[2]);
        // runJob blocks until the job ends and throws if it fails, so the printing below runs only
        // after success.
        JobClient.runJob(conf);

        //输出多个结果文件内容
        HDFSUtils.HDFS_ReadMultipleResultFile(conf, otherArgs[2]);

    }
}
