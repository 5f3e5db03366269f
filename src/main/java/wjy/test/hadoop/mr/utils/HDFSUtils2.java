/*
 * Provides HDFS helpers driven by a plain Hadoop Configuration. Every public method resolves its
 * relative name under "/user/<user.name>" and obtains the file system through
 * FileSystem.get(conf). Recursive listing runs through HDFS_listPath, which uses _print_suffix for
 * sizes. Single-file printing and copying go through private workers that read the file line by
 * line. For a job output directory, the multiple-file methods select plain files whose names
 * contain "part" and either print them or concatenate them into one local text file. Nothing is
 * cached between calls, and failures to find a path are reported on standard output rather than
 * thrown.
 */
package wjy.test.hadoop.mr.utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.InputStreamReader;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

public class HDFSUtils2 {

	/**
	 * Reads the user name from the JVM property; for user u the result is "/user/u", and it is not
	 * verified to exist.
	 */
	public static String getUserRootPath() {
		String username = System.getProperty("user.name");
		return "/user/"+username;
	}
	
	
	public static void HDFS_listRoot(Configuration conf) throws Exception {
		String rootPathName = getUserRootPath();
		HDFS_listPath(conf, rootPathName);
	}

	public static void HDFS_listUserPath(Configuration conf, String path) throws Exception {
		String rootPathName = getUserRootPath();
        HDFS_listPath(conf, rootPathName+"/"+path);
	}
	
	/**
	 * Uses decimal thresholds: 3,200,000 prints "3.2M ", 4,000 prints "4.0K " and 12 prints "12.0
	 * ". The trailing space or spaces separate the size from the path that the caller prints next.
	 */
	private static void _print_suffix(double size) {
		if( size >=1000*1000 ) System.out.print(String.format("%.1fM ", size/(1000.0*1000)));
		else if( size >= 1000 ) System.out.print(String.format("%.1fK ", size/(1000.0)));
		else System.out.print(String.format("%.1f  ", size));
	}
	
	/**
	 * Recursion happens right after each directory's own line, giving a depth-first, pre-order
	 * listing. Child paths are formed by appending "/" and the entry name to the string received.
	 */
	private static void HDFS_listPath(Configuration conf, String path) throws Exception {
		FileSystem fs = FileSystem.get(conf);
		Path rootPath = new Path(path);
		
		if(!fs.exists(rootPath)) {
			System.out.println("path " + rootPath.getName() + " is not exist");
			return;
		}
		
		FileStatus[] fstatus = fs.listStatus(rootPath);
		double size = 0.0;
		for(FileStatus file : fstatus) {
			size = file.getLen();
			if( file.isDirectory() ) {
				System.out.print("D ");
				_print_suffix(size);
				System.out.println(path+"/"+file.getPath().getName());
				
				HDFS_listPath(conf, path+"/"+file.getPath().getName());
				continue;
			}			
			if( file.isFile() ) {
				System.out.print("F ");			
				_print_suffix(size);
				System.out.println(path+"/"+file.getPath().getName());
				continue;
			}
			
			// Covers any status that is neither a directory nor a plain file.
			System.out.print("X ");
			_print_suffix(size);
			System.out.println(path+"/"+file.getPath().getName());
		}
	}
	
	
	public static boolean HDFS_checkExist(Configuration conf, String pathName) throws Exception{
		
		String rootPathName = getUserRootPath();
		FileSystem fs = FileSystem.get(conf);
		Path filePath = new Path(rootPathName+"/"+pathName);
		
		// Messages print only the final name component; absence yields false with no further
		// output.
		System.out.println("check file path " + filePath.getName());

		if(fs.exists(filePath)) {
			System.out.println("path " + filePath.getName() + " existed");
			return true;
		}
		
		return false;
	}
	
	public static boolean HDFS_delete(Configuration conf, String pathName) throws Exception {
		String rootPathName = getUserRootPath();
		FileSystem fs = FileSystem.get(conf);
		Path filePath = new Path(rootPathName+"/"+pathName);
		
		if(fs.exists(filePath)) {
			System.out.println("delete " + filePath.getName());
			// Deletes recursively, removing a whole directory tree. The return value signals only
			// that the path was present beforehand; the result of delete is ignored.
			fs.delete(filePath, true);
			return true;
		}
		return false;
	}
	
	/**
	 * Pure path construction under the user's home, with no file-system access.
	 */
	public static Path getFilePath(String pathName) {
		String rootPathName = getUserRootPath();
		Path filePath = new Path(rootPathName+"/"+pathName);
		return filePath;
	}
	
	public static void HDFS_ReadResultFile(Configuration conf, String pathName) throws Exception{
		String rootPathName = getUserRootPath();
		Path filePath = new Path( rootPathName+"/"+pathName );
		HDFS_ReadResultFile_Internal(conf, filePath);
	}
	
	private static void HDFS_ReadResultFile_Internal(Configuration conf, Path path) throws Exception{
		FileSystem fs = FileSystem.get(conf);		
		// Directories and missing paths are reported and skipped rather than raising an error.
		if( !fs.isFile(path) ) {
			System.out.println(path.getName() + " is not file");
			return;
		}
		
		// Uses the platform default charset. The reader is closed in finally, which also closes
		// the underlying HDFS stream.
		BufferedReader br = new BufferedReader(new InputStreamReader(fs.open(path)));
		try {
			String line = br.readLine();
			while (line != null){
				System.out.println(line);
				line = br.readLine();
			}
		} finally {
			br.close();
		}
	}
	
	public static void HDFS_ReadMultipleResultFile(Configuration conf, String pathName) throws Exception{
		String rootPathName = getUserRootPath();
		FileSystem fs = FileSystem.get(conf);
		Path filePath = new Path(rootPathName+"/"+pathName);
		
		if( !fs.isDirectory(filePath) ) {
			System.out.println(pathName + " is not directory");
			return;
		}
		
		FileStatus[] fstatus = fs.listStatus( filePath );
		for(FileStatus file : fstatus) {
			// The substring test accepts names like "part-m-00001" and rejects markers such as
			// "_SUCCESS". Output order is whatever listStatus yields.
			if( file.isFile() && file.getPath().getName().contains("part") ) {
				HDFS_ReadResultFile_Internal(conf, file.getPath());
			}
		}
	}
	
	public static void HDFS_CopyResultFileToLocal(Configuration conf, String pathName, String outName) throws Exception{
		String rootPathName = getUserRootPath();
		Path filePath = new Path( rootPathName+"/"+pathName );
		// The local file is created or truncated here, before the HDFS path is validated, so an
		// invalid source still leaves an empty output file.
		BufferedWriter bw = new BufferedWriter( new FileWriter(outName) );
		
		try {
			HDFS_CopyResultFile_Internal(conf, filePath, bw);
		} finally {
			bw.close();
		}
	}
	
	/**
	 * Writes into a writer it does not own and never closes it, which lets the multi-file method
	 * append many parts in sequence. newLine adds the platform line separator after each line.
	 */
	private static void HDFS_CopyResultFile_Internal(Configuration conf, Path path, BufferedWriter bw) throws Exception {
		FileSystem fs = FileSystem.get(conf);		
		if( !fs.isFile(path) ) {
			System.out.println(path.getName() + " is not file");
			return;
		}
		
		BufferedReader br = new BufferedReader(new InputStreamReader(fs.open(path)));
		try {
			String line = br.readLine();
			while (line != null){
				bw.write(line);
				bw.newLine();
				line = br.readLine();
			}
		} finally {
			br.close();
		}
	}
	
	public static void HDFS_CopyMultipleResultFileToLocal(Configuration conf, String pathName, String outName) throws Exception {
		String rootPathName = getUserRootPath();
		FileSystem fs = FileSystem.get(conf);
		Path filePath = new Path(rootPathName+"/"+pathName);
		
		if( !fs.isDirectory(filePath) ) {
			System.out.println(pathName + " is not directory");
			return;
		}
		
		FileStatus[] fstatus = fs.listStatus( filePath );
		// Opened only after the directory test succeeds. All matching parts are then merged into
		// this one local file in listing order, and it is closed even if a copy throws.
		BufferedWriter bw = new BufferedWriter( new FileWriter(outName) );
		
		try {
			for(FileStatus file : fstatus) {
				if( file.isFile() && file.getPath().getName().contains("part") ) {
					HDFS_CopyResultFile_Internal(conf, file.getPath(), bw);
				}
			}
		} finally {
			bw.close();
		}
	}
}
