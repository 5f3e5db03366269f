/*
 * Holds one point as a string id and three integer features. The point is parsed from a
 * space-separated line and printed back in the same form, and the distance between two points is
 * Euclidean.
 */
package wjy.test.hadoop.mr.canopy;

public class MyPoint {

	public String mID;
	public int[] features=new int[3];
	
	
	// Parses "<id> <f0> <f1> <f2>"
	public MyPoint(String data) 
    {
        String[] items=data.split(" ");
        mID=items[0];
        for(int i=0;i<3;i++)
        {
        	features[i]=Integer.valueOf(items[i+1]);
        }
    }
	
	@Override
    public String toString() 
    {
        return mID+" "+features[0]+" "+features[1]+" "+features[2];
    }
	
	public double calSimplyDistance(MyPoint o){
		double[] diff=new double[3];
		double sum=0;
		for(int i=0;i<3;i++){
			diff[i]=Math.abs(features[i]-o.features[i]);
			sum+=diff[i]*diff[i];
		}
		// For example, points with features 0 0 0 and 3 4 0 are 5 apart.
		sum=Math.sqrt(sum);
		return sum;
	}
	
}
