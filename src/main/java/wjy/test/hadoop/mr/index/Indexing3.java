/*
 * Builds a line-numbered inverted index with two jobs, both launched through runJob. The pre-index
 * job maps each line to (file name, byte offset) and writes each file's sorted offsets, numbered
 * from 1, into temp_index. The index job's MyMapper loads those records into a static per-JVM
 * cache in setup, tags every lowercased token with its file and line number, and MyReducer joins
 * the tags per token with a total count. Each job's success gates the next step, and only results
 * from successful jobs are handed to HDFSUtils2 for copying to local files.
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
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.GenericOptionsParser;

import wjy.test.hadoop.mr.utils.HDFSUtils;
import wjy.test.hadoop.mr.utils.HDFSUtils2;

/**
 * The same mappers and reducers as Indexing2, written against the org.apache.hadoop.mapreduce API;
 * main runs the same two passes as Indexing2.
 */
public class Indexing3 {
    private static final String TEMP_INDEX = "temp_index";

    public static class MyMapper extends Mapper<LongWritable, Text, Text, Text> {

        private Text token = new Text();
        private Text textIndex = new Text();
        /**
         * Static, so every MyMapper in a task JVM shares one cache from file name to (line byte
         * offset → line number).
         */
        private static Map<String, Map<Long, Integer>> cacheMap = new HashMap<String, Map<Long, Integer>>();
        /**
         * Set before loading begins, so a load that fails partway is not retried by later mappers
         * in the same JVM.
         */
        private static boolean cacheFlag = false;

        /**
         * setup runs once per task before the first map call; any exception is printed and
         * swallowed, leaving whatever was cached up to that point.
         */
        public void setup(Context context) {
            try {
                System.out.println("call CacheInit");
                cacheInit(context.getConfiguration());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Reads one pre-index part file and merges its records into cacheMap, creating an inner
         * map the first time a file name is seen.
         */
        private void cache_internal(Configuration conf, Path path) throws Exception {

            FileSystem hdfs = FileSystem.get(conf);

            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(
                    hdfs.open(path)));
            //按行读取文件，从中取出索引信息
            try {
                String line = null;
                String[] split = null;
                while ((line = bufferedReader.readLine()) != null) {
                    split = line.split("\\s+");

                    Map<Long, Integer> map = cacheMap.get(split[0]);
                    if (map == null) {
                        cacheMap.put(split[0], new HashMap<Long, Integer>());
                        map = cacheMap.get(split[0]);
                    }
                    // A malformed line throws here, and the empty catch ends reading of this file;
                    // entries already put remain cached.
                    long key = Long.valueOf(split[1].split(":")[1]);
                    int value = Integer.valueOf(split[2].split(":")[1]);
                    map.put(key, value);
                    System.out.println("put key : " + key + " value : " + value);
                }

            } catch (Exception e) {
            } finally {
                // The stream is closed on both normal and exceptional exit.
                bufferedReader.close();
            }
        }

        private void cacheInit(Configuration conf) throws Exception {

            // Only the first call per JVM loads; later mappers skip straight to using the cache.
            if (cacheFlag) {
                return;
            }
            cacheFlag = true;

            Path path = HDFSUtils.getFilePath(TEMP_INDEX);

            FileSystem fs = FileSystem.get(conf);
            // If the directory is absent, the cache stays empty and map tags every token with its
            // raw byte offset.
            if (!fs.exists(path)) {
                System.out.println(path.getName() + " does not exist");
                return;
            }

            FileStatus[] fileStatuses = fs.listStatus(path);
            for (FileStatus file : fileStatuses) {
                // Only entries whose names contain "part" are parsed, so other entries in the job
                // output directory are skipped.
                if (file.isFile() && file.getPath().getName().contains("part")) {
                    cache_internal(conf, file.getPath());
                }
            }
        }

        @Override
        public void map(LongWritable key, Text value, Context context) throws IOException,
                InterruptedException {

            System.out.println("key = " + key);
            FileSplit fileSplit = (FileSplit) context.getInputSplit();
            String fileName = fileSplit.getPath().getName();
            Long offset = key.get();

            String s = null;
            System.out.println("offset = " + offset);
            System.out.println("fileName = " + fileName);
            // Tags follow three cases: a cached file and offset gives "(a.txt,2)"; a cached file
            // missing this offset gives "(a.txt,!12)"; an uncached file gives "(a.txt,12)" with no
            // "!".
            Map<Long, Integer> map = cacheMap.get(fileName);
            if (map != null) {
                Integer tempValue = map.get(offset);
                if (tempValue != null) {
                    s = "(" + fileName + "," + tempValue + ")";
                } else {
                    s = "(" + fileName + ",!" + offset + ")";
                }
            } else {
                //若未找到索引文件，则用偏移值作索引
                s = "(" + fileName + "," + offset + ")";
            }

            textIndex.set(s);
            // Lowercasing and splitting on whitespace and the listed punctuation mean "Word;" and
            // "word" collapse into one token.
            StringTokenizer itr = new StringTokenizer(value.toString().toLowerCase(),
                    " ,;:!?().\"	'-=[]/*+%{}");
            while (itr.hasMoreTokens()) {
                token.set(itr.nextToken());
                context.write(token, textIndex);
            }

        }
    }

    /**
     * Emits (file name, line offset) for each line, ignoring its content, so a single reduce call
     * later sees every offset of a file.
     */
    public static class MyPreIndexMapper extends Mapper<LongWritable, Text, Text, LongWritable> {

        private Text textKey = new Text();

        @Override
        public void map(LongWritable key, Text value, Context context) throws IOException,
                InterruptedException {
            FileSplit fileSplit = (FileSplit) context.getInputSplit();
            String fileName = fileSplit.getPath().getName();
            textKey.set(fileName);
            context.write(textKey, key);

        }
    }

    public static class MyPreIndexReducer extends Reducer<Text, LongWritable, Text, Text> {

        private Text textOut = new Text();

        @Override
        public void reduce(Text key, Iterable<LongWritable> value, Context context)
                throws IOException, InterruptedException {
            List<Long> list = new ArrayList<Long>();

            // The framework reuses one LongWritable across iterations, so the primitive value is
            // copied out with get() instead of the object being kept.
            for (LongWritable v : value) {

                list.add(v.get());
            }

            //根据偏移值排序
            Collections.sort(list, new Comparator<Long>() {
                public int compare(Long o1, Long o2) {
                    return o1.compareTo(o2);
                }
            });

            // Ranks start at 1: offsets 0, 12 and 30 become "off:0 i:1", "off:12 i:2" and "off:30
            // i:3", each written after the file name and a tab.
            int i = 1;
            for (Long l : list) {
                textOut.set("off:" + l + " " + "i:" + i);
                context.write(key, textOut);
                i++;
            }

        }
    }

    /**
     * For each token, joins its tags comma-separated into "index: [...]" chunks, then writes one
     * "size: N" line counting all tags.
     */
    public static class MyReducer extends Reducer<Text, Text, Text, Text> {

        private Text textOut = new Text();

        @Override
        public void reduce(Text key, Iterable<Text> value, Context context) throws IOException,
                InterruptedException {

            int sum = 0;

            StringBuilder sb = new StringBuilder(1024 * 1024);
            // Each v is also a reused object, so its text is appended at once rather than held.
            for (Text v : value) {

                if (sb.length() <= 0) {
                    sb.append(v.toString());
                } else {
                    sb.append("," + v.toString());
                }
                sum++;

                //缓冲区将满时先输出一段
                if (1024 * 1024 - sb.length() < 1024) {
                    // Reached once fewer than 1024 of the 1048576 reserved chars are left, i.e.
                    // when the length exceeds 1047552; the chunk is emitted and the builder
                    // cleared.
                    textOut.set("index: [" + sb.toString() + "]");
                    context.write(key, textOut);
                    sb.setLength(0);
                }
            }
            // Emits the tail chunk; it is empty only if the last tag just triggered a flush.
            if (sb.length() > 0) {
                textOut.set("index: [" + sb.toString() + "]");
                context.write(key, textOut);
                sb.setLength(0);
            }
            System.out.println("Key = " + key + " : " + sum);
            textOut.set("size: " + sum);
            // Always written, even for a single tag, e.g. "size: 1".
            context.write(key, textOut);
        }
    }

    // Clears the output first, then runs one pass; the pre-index and index passes share it.
    private static boolean runJob(Configuration conf, String name,
            Class<? extends Mapper> mapperClass, Class<? extends Reducer> reducerClass,
            Class<?> mapOutputValueClass, String input, String output) throws Exception {
        // The output directory is removed first, because a job fails to start if its output
        // directory already exists.
        HDFSUtils2.HDFS_delete(conf, output);

        Job job = Job.getInstance(conf, name);
        job.setJarByClass(Indexing3.class);
        job.setOutputKeyClass(Text.class);
        job.setOutputValueClass(Text.class);
        job.setMapOutputKeyClass(Text.class);
        // This is the only type that differs between the two jobs: LongWritable for the pre-index,
        // Text for the index.
        job.setMapOutputValueClass(mapOutputValueClass);
        job.setMapperClass(mapperClass);
        // No input or output format is set, so the defaults TextInputFormat and TextOutputFormat
        // apply: map keys are byte offsets, and output lines are key, tab, value, the shape
        // cache_internal parses.
        job.setReducerClass(reducerClass);
        FileInputFormat.addInputPath(job, new Path(input));
        FileOutputFormat.setOutputPath(job, new Path(output));
        System.out.println("make index of file : " + input + " into " + output);
        // Passing true prints progress; a failed job returns false rather than throwing, so
        // callers must check the result.
        return job.waitForCompletion(true);
    }

    /**
     * As Indexing2.main: the pre-index job into TEMP_INDEX first, since MyMapper loads it in
     * setup, then the index job into <out>; both results are copied to local files.
     */
    public static void main(String[] args) throws Exception {

        Configuration conf = new Configuration();

        String[] otherArgs = new GenericOptionsParser(conf, args).getRemainingArgs();
        System.out.println("args.length" + args.length);
        // Exactly three arguments must remain after generic options; the second is the input and
        // the third the output.
        if (otherArgs.length != 3) {
            System.err.println(" index3 <in> <out>");
            System.exit(2);
        }

        // File.delete returns false when the file is missing, so no existence check is needed
        // before deleting.
        new File(TEMP_INDEX + ".txt").delete();
        new File("result.txt").delete();

        // 获取偏移值到实际行号的映射
        if (!runJob(conf, "My Index3 Preprocessing", MyPreIndexMapper.class,
                MyPreIndexReducer.class, LongWritable.class, otherArgs[1], TEMP_INDEX)) {
            // If the pre-index fails, the program stops before the index job, which would
            // otherwise tag tokens with raw offsets.
            return;
        }
        // temp_index must be complete before the index job starts, because MyMapper reads it in
        // setup.
        HDFSUtils2.HDFS_CopyMultipleResultFileToLocal(conf, TEMP_INDEX, TEMP_INDEX + ".txt");

        // 以输入目录作为输入，创建索引
        if (runJob(conf, "My Index3", MyMapper.class, MyReducer.class, Text.class,
                otherArgs[1], otherArgs[2])) {
            // Results are copied only when the index job succeeded.
            HDFSUtils2.HDFS_CopyMultipleResultFileToLocal(conf, otherArgs[2], "result.txt");
        }
    }
}
