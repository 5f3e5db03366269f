/*
 * Runs a MapReduce job that assigns each input point to a canopy center read from a file produced
 * by the canopy selector. The centers path reaches the mappers through the configuration key
 * my.canopy.centers. Each mapper loads every center in setup, before any map call, then keys each
 * point by the id of its nearest center within T1, or by UCAT. The reducer writes every point back
 * under its key and appends a count record.
 */
package wjy.test.hadoop.mr.canopy;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.GenericOptionsParser;

import wjy.test.hadoop.mr.utils.HDFSUtils2;

public class CanopyClustering {

	public static final double DEFAULT_T1=50.0;
	
	
	public static class CanopyClusteringMapper
		extends Mapper<LongWritable, Text, Text, Text>
	{
		private List<MyPoint> canopyList=new ArrayList<MyPoint>();
		private Text map_key=new Text();
		private Text map_value=new Text();
		
		/**
		 * Set in setup from DEFAULT_T1; a point joins a canopy only when its distance is strictly
		 * below this value.
		 */
		private double T1 = 0;
		
		/**
		 * Loads every canopy center before any map call. A centers file that cannot be opened is
		 * printed and fails the task, so the job does not report success with every point in "UCAT".
		 */
		public void setup(Context context) throws IOException
		{
			T1 = DEFAULT_T1;
			
			String canopyCenterPath=context.getConfiguration().get("my.canopy.centers");
			
			Path path = new Path(canopyCenterPath);
			
			try {
				readCanopyCenters_internal(context.getConfiguration(), path);
			} catch (Exception e) {
				e.printStackTrace();
				throw new IOException(e);
			}
		}
		
		
		// Each line is "<key>\t<point>", as written by the canopy selector job
		private void readCanopyCenters_internal(Configuration conf, Path path) throws Exception
		{
			String s;  
			FileSystem fs = FileSystem.get(conf);
			// A line without a tab makes split[1] throw. That exception is caught and printed
			// below, so centers read before that line stay loaded and the rest of the file is
			// skipped.
			BufferedReader br=new BufferedReader(new InputStreamReader(fs.open(path)));
			try{
				s = br.readLine();  
				while(s != null)
				{  
					String[] split = s.split("\t");  
					canopyList.add(new MyPoint(split[1]));
					s=br.readLine();
				} 
			}
			catch(Exception e){
				e.printStackTrace();
			}
			finally{
				br.close();
			}
		}
		
		@Override
		public void map(LongWritable key, Text value, Context context) throws IOException, InterruptedException {
	        System.out.println("Key = " + key);
	        System.out.println("Value = " + value);
	        
	        MyPoint newPoint=new MyPoint(value.toString());
	        map_value.set(newPoint.toString());
	        
	        // Assign the point to the nearest canopy within T1, otherwise to "UCAT"
	        boolean not_emit=true;
	        // prev_diff starts at -1 as a no-match marker, so the first center under T1 always
	        // takes the key. Later centers take it only when strictly closer, so on a tie the
	        // earlier center wins. For distances 30, 20 and 60 with T1 at 50, the key ends as the
	        // second center's id.
	        double diff=0,prev_diff=-1.0;
	        for(MyPoint point : canopyList)
	        {
	        	diff=newPoint.calSimplyDistance(point);
	        	if(diff < T1)
	        	{
	        		if(diff < prev_diff || prev_diff<0.0)
	        		{
	        			map_key.set(point.mID);
	        			prev_diff=diff;
	        		}
	        		not_emit=false;
	        	}
	        }
	        
	        if(not_emit) map_key.set("UCAT");
	        context.write(map_key, map_value);
	    }
	}
	
	
	public static class CanopyClusteringReducer
		extends Reducer<Text, Text, Text, Text>
	{
		
		@Override
		public void reduce(Text key, Iterable<Text> values, Context context) throws IOException, InterruptedException {
			// Every value is written back unchanged, followed by one extra record with the number
			// of points the key received, for example total_size 3.
			int sum = 0;
			for (Text val : values) {
				context.write(key, val);
				sum++;
			}
			context.write(key, new Text("total_size "+sum));
		}
		
	}
	


	public static void main(String[] args) throws Exception {
		Configuration conf = new Configuration();
		String[] otherArgs = new GenericOptionsParser(conf, args).getRemainingArgs();
		
		if(otherArgs.length != 4){
	      System.out.println(" canopy_clustering <centers> <in> <out>");
	      System.exit(2);
	    }
		
		conf.set("my.canopy.centers", otherArgs[1]);
		// Clearing the output path first matters because FileOutputFormat fails a job whose output
		// directory already exists.
		HDFSUtils2.HDFS_delete(conf,otherArgs[3]);
		
		Job job=Job.getInstance(conf, "canopy_clustering");
		job.setJarByClass(CanopyClustering.class);
		job.setMapperClass(CanopyClusteringMapper.class);
	    job.setReducerClass(CanopyClusteringReducer.class);
	    job.setOutputKeyClass(Text.class);
	    job.setOutputValueClass(Text.class);
	    FileInputFormat.addInputPath(job,new Path(otherArgs[2]));
	    FileOutputFormat.setOutputPath(job, new Path(otherArgs[3]));
	    
	    System.out.println("input : " + otherArgs[2]);
	    System.out.println("output : " + otherArgs[3]);
	    
	    // Results are copied to the local file canopy_clustering.txt only when the job succeeds.
	    if( job.waitForCompletion(true) ){
	    	HDFSUtils2.HDFS_CopyMultipleResultFileToLocal(conf,otherArgs[3],"canopy_clustering.txt");
	    }
	}

}
