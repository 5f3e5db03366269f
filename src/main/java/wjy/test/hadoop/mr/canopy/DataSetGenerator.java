/*
 * Writes num random three-feature points to a local file, one per line, as P_<i> followed by three
 * integers, in the format MyPoint parses.
 */
package wjy.test.hadoop.mr.canopy;

import java.io.PrintWriter;
import java.util.Random;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.util.GenericOptionsParser;

public class DataSetGenerator {

	public static void main(String[] args) throws Exception {
		Configuration conf = new Configuration();
		String[] otherArgs = new GenericOptionsParser(conf, args).getRemainingArgs();
		System.out.println("args.length"+args.length);
		
		if(otherArgs.length != 3){
	      System.err.println(" canopy_dataset <num> <outfile>");
	      System.exit(2);
	    }
		int num;
		String outFile;
		num=Integer.valueOf(otherArgs[1]);
		outFile=otherArgs[2];
		
		StringBuilder sb=new StringBuilder(1000);
		// Seeded from the clock, so each run gives a different data set.
		Random rmNum=new Random(System.currentTimeMillis());
		PrintWriter writer=new PrintWriter(outFile,"UTF-8");
		// A num of zero or less leaves the file empty.
		for(int i=0;i<num;i++)
		{
			sb.setLength(0);
			sb.append("P_").append(i).append(" ");
			// nextInt(101) gives values from 0 to 100 inclusive.
			sb.append(rmNum.nextInt(101)).append(" ");
			sb.append(rmNum.nextInt(101)).append(" ");
			sb.append(rmNum.nextInt(101));
			writer.println(sb.toString());
		}
		writer.close();
		

	}

}
