/*
 * Dispatches a command-line run to one of several MapReduce or helper programs, chosen by the
 * first non-generic argument. GenericOptionsParser strips generic Hadoop options here only so the
 * argument count can be checked and the name read. Each chosen program receives the untouched args
 * array and parses it again, so its own argument indexes start at 1, with the program name at 0.
 */
package wjy.test.hadoop;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.util.GenericOptionsParser;

import wjy.test.hadoop.mr.canopy.CanopyClustering;
import wjy.test.hadoop.mr.canopy.CanopySelector;
import wjy.test.hadoop.mr.canopy.DataSetGenerator;
import wjy.test.hadoop.mr.index.Indexing;
import wjy.test.hadoop.mr.index.Indexing2;
import wjy.test.hadoop.mr.index.Indexing3;
import wjy.test.hadoop.mr.wordcount.WordCount;
import wjy.test.hadoop.mr.wordcount.WordCount2;

public class MyProgramDriver {

	public static void main(String[] args) throws Exception {
		
		JobConf conf=new JobConf(new Configuration());
		String[] otherArgs=new GenericOptionsParser(conf, args).getRemainingArgs();
		
		System.out.println("argument length : "+args.length);
	       
        // At least three remaining arguments are required: the name plus two more.
        // canopy_clustering's fourth argument is checked only by that program itself.
        if(otherArgs.length < 3 )
        {	System.out.println(" [program] <in> <out>");
            System.out.println(" wordcount1 <in> <out>");
            System.out.println(" wordcount2 <in> <out>");
            System.out.println(" index1 <in> <out>");
            System.out.println(" index2 <in> <out>");
            System.out.println(" index3 <in> <out>");
            System.out.println(" canopy_dataset <num> <outFile>");
            System.out.println(" canopy_selector <inFile> <outFile>");
            System.out.println(" canopy_clustering <centers> <in> <out>");
            System.exit(2);
        }
        conf=null;
        System.gc();
        
		// A name that matches none of the branches ends main without running anything or printing
		// a message.
		if(otherArgs[0].equals("wordcount1"))
		{
			WordCount.main(args);
		}
		else if(otherArgs[0].equals("wordcount2"))
		{
			WordCount2.main(args);
		}
		else if(otherArgs[0].equals("index1"))
		{
			Indexing.main(args);
		}
		else if(otherArgs[0].equals("index2"))
		{
			Indexing2.main(args);
		}
		else if(otherArgs[0].equals("index3"))
		{
			Indexing3.main(args);
		}
		else if(otherArgs[0].equals("canopy_dataset"))
		{
			DataSetGenerator.main(args);
		}
		else if(otherArgs[0].equals("canopy_selector"))
		{
			CanopySelector.main(args);
		}
		else if(otherArgs[0].equals("canopy_clustering"))
		{
			CanopyClustering.main(args);
		}
	}
	
}
