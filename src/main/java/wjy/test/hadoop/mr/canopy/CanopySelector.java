/*
 * Picks canopy centers from a point file in two passes within one MapReduce job. Each mapper keeps
 * its own list of candidates. It takes a point only when the point lies more than T1 from every
 * candidate already taken, and it emits every candidate under the single key canopies. With one
 * reduce task, that key brings all candidates to a single reduce call. That call keeps those at
 * least T2 from every center kept so far and writes them as canopy_center records, the
 * tab-separated form the clustering job reads back.
 */
package wjy.test.hadoop.mr.canopy;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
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

public class CanopySelector {

	public static final double DEFAULT_T1=50.0;
	
	public static class CanopySelectorMapper 
		extends Mapper<LongWritable, Text, Text, Text>{
		
		private List<MyPoint> canopyList=new ArrayList<MyPoint>();
		private Text map_key=new Text("canopies");
		private Text map_value=new Text();
		/**
		 * T2 is half of T1, which is 25 with the default; the mapper itself only ever tests T1.
		 */
		private double T1 = 0, T2 = 0;
		
		public void setup(Context context) {
			T1 = DEFAULT_T1;
			T2 = T1 * 0.5;
			
			// The list lives for one map task, so candidates from different input splits are never
			// compared here; the reducer does that.
			canopyList.clear();
		}
		
		@Override
		public void map(LongWritable key, Text value, Context context) throws IOException, InterruptedException {
	        System.out.println("Key = " + key);
	        System.out.println("Value = " + value);
	        
	        MyPoint newPoint=new MyPoint(value.toString());
	        map_value.set(newPoint.toString());
	        
	        // The first point a task sees always becomes a candidate.
	        if(canopyList.size()<=0)
	        {
	        	canopyList.add(newPoint);
	        	context.write(map_key, map_value);
	        	return;
	        }
	        
	        // A point becomes a candidate only if it is over T1 from every candidate so far
	        boolean emit = true;
	        for(Iterator<MyPoint> iterator=canopyList.iterator();iterator.hasNext();)
	        {
	        	MyPoint oldPoint=iterator.next();
	        	double dist=newPoint.calSimplyDistance(oldPoint);
	        	if(dist <= T1)
	        	{
	        		emit=false;
	        		break;
	        	}
	        }
	        if(emit){
	        	canopyList.add(newPoint);
	        	context.write(map_key, map_value);
	        }
		}
	}
	
	public static class CanopySelectorReducer
		extends Reducer<Text, Text, Text, Text> 
	{
		private Text map_key=new Text("canopy_center");
		private Text map_value=new Text();
		private double T1 = 0, T2 = 0;
		/**
		 * Holds the accepted centers across all values of the reduce call and is cleared once per
		 * task in setup.
		 */
		private List<MyPoint> finalCanopyList=new ArrayList<MyPoint>();
		
		public void setup(Context context)
		{
			T1 = DEFAULT_T1;
			T2 = T1 * 0.5;
			
			finalCanopyList.clear();
		}
		
		@Override
		public void reduce(Text key, Iterable<Text> values, Context context) throws IOException, InterruptedException {
			
			System.out.println("Key = " + key);
			
			// Keep a candidate only if it is at least T2 away from every center kept so far
			boolean emit=false;
			for(Text val : values)
			{
				// emit is reset for each value, so one rejected candidate does not affect the
				// next.
				emit=true;
				MyPoint newPoint=new MyPoint(val.toString());
				
				map_value.set(val);
				if(finalCanopyList.size() <=0 ){
		        	finalCanopyList.add(newPoint);
		        	context.write(map_key, map_value);
		        	continue;
		        }
				
				for(MyPoint center : finalCanopyList)
				{
					double dist=newPoint.calSimplyDistance(center);
					// Example with T2 at 25: a candidate 20 from any kept center is dropped, while
					// one that is 30 from every kept center is written.
					if(dist < T2)
					{
						emit=false;
						break;
					}
					
				} 
				if(emit){
					finalCanopyList.add(newPoint);
					context.write(map_key, map_value);
				}
			}
			
		}
		
		
	}

	public static void main(String[] args) throws Exception {
		Configuration conf = new Configuration();
		String[] otherArgs = new GenericOptionsParser(conf, args).getRemainingArgs();
		
		if(otherArgs.length != 3){
	      System.err.println(" canopy_selector <in> <out>");
	      System.exit(2);
	    }
		
		HDFSUtils2.HDFS_delete(conf,otherArgs[2]);
		
		Job job=Job.getInstance(conf, "canopy_selector");
		job.setJarByClass(CanopySelector.class);
		job.setMapperClass(CanopySelectorMapper.class);
	    job.setReducerClass(CanopySelectorReducer.class);
	    // A single reduce task is required so that the candidates from all mappers are filtered
	    // against each other in one list.
	    job.setNumReduceTasks(1);
	    job.setOutputKeyClass(Text.class);
	    job.setOutputValueClass(Text.class);
	    FileInputFormat.addInputPath(job,new Path(otherArgs[1]));
	    FileOutputFormat.setOutputPath(job, new Path(otherArgs[2]));
	    
	    System.out.println("input : " + otherArgs[1]);
	    System.out.println("output : " + otherArgs[2]);
	    
	    if( job.waitForCompletion(true) ){
	    	HDFSUtils2.HDFS_CopyMultipleResultFileToLocal(conf,otherArgs[2],"canopy_center.txt");
	    }
	}

}
