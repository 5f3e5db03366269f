/*
 * Resolves names against the current user's HDFS home directory, "/user/" plus the JVM's
 * user.name, and then lists, tests, deletes, prints or copies the entries there through
 * FileSystem.get(conf). Each public method prefixes its relative argument with getUserRootPath()
 * and a slash, then either acts directly or hands the resulting Path to a private worker. Listing
 * recurses through HDFS_listPath and formats sizes with _print_suffix, while the read and copy
 * methods share per-file workers that stream text line by line. The multiple-file variants scan
 * one directory and handle only plain files whose names contain "part", so split job output can be
 * printed or merged into one local file. No state is kept between calls; results go to standard
 * output or a local writer.
 */
package wjy.test.hadoop.mr.utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.InputStreamReader;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapred.JobConf;

public class HDFSUtils {

	/**
	 * The home path comes only from the user.name system property, so a JVM user u always maps to
	 * "/user/u" whatever the file system reports.
	 */
	public static String getUserRootPath() {
		String username = System.getProperty("user.name");
		return "/user/"+username;
	}
	
	
	public static void HDFS_listRoot(JobConf conf) throws Exception {
		String rootPathName = getUserRootPath();
		HDFS_listPath(conf, rootPathName);
	}

	public static void HDFS_listUserPath(JobConf conf, String path) throws Exception {
		String rootPathName = getUserRootPath();
        HDFS_listPath(conf, rootPathName+"/"+path);
	}
	
	/**
	 * Scales by decimal units of 1000, not 1024: 2,500,000 prints "2.5M ", 1,500 prints "1.5K "
	 * and 999 prints "999.0  ". No newline is written, so the caller's path finishes the same
	 * output line.
	 */
	private static void _print_suffix(double size) {
		if( size >=1000*1000 ) System.out.print(String.format("%.1fM ", size/(1000.0*1000)));
		else if( size >= 1000 ) System.out.print(String.format("%.1fK ", size/(1000.0)));
		else System.out.print(String.format("%.1f  ", size));
	}
	
	/**
	 * Walks depth first: a directory's line is printed before its contents, and the recursion
	 * receives a child path built by string concatenation onto the given path rather than the
	 * status's full URI.
	 */
	private static void HDFS_listPath(JobConf conf, String path) throws Exception {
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
			
			// Reached only for entries that are neither a directory nor a plain file, which are
			// marked X.
			System.out.print("X ");
			_print_suffix(size);
			System.out.println(path+"/"+file.getPath().getName());
		}
	}
	
	
	public static boolean HDFS_checkExist(JobConf conf, String pathName) throws Exception{
		
		String rootPathName = getUserRootPath();
		FileSystem fs = FileSystem.get(conf);
		Path filePath = new Path(rootPathName+"/"+pathName);
		
		// getName shows only the last path component in both messages; a missing path returns
		// false without any message.
		System.out.println("check file path " + filePath.getName());

		if(fs.exists(filePath)) {
			System.out.println("path " + filePath.getName() + " existed");
			return true;
		}
		
		return false;
	}
	
	public static boolean HDFS_delete(JobConf conf, String pathName) throws Exception {
		String rootPathName = getUserRootPath();
		FileSystem fs = FileSystem.get(conf);
		Path filePath = new Path(rootPathName+"/"+pathName);
		
		if(fs.exists(filePath)) {
			System.out.println("delete " + filePath.getName());
			// The true flag makes deletion recursive, so a directory goes with everything under
			// it. The method returns true because the path existed, regardless of what delete
			// returns.
			fs.delete(filePath, true);
			return true;
		}
		return false;
	}
	
	/**
	 * Only builds the Path; nothing is checked against the file system.
	 */
	public static Path getFilePath(String pathName) {
		String rootPathName = getUserRootPath();
		Path filePath = new Path(rootPathName+"/"+pathName);
		return filePath;
	}
	
	public static void HDFS_ReadResultFile(JobConf conf, String pathName) throws Exception{
		String rootPathName = getUserRootPath();
		Path filePath = new Path( rootPathName+"/"+pathName );
		HDFS_ReadResultFile_Internal(conf, filePath);
	}
	
	private static void HDFS_ReadResultFile_Internal(JobConf conf, Path path) throws Exception{
		FileSystem fs = FileSystem.get(conf);		
		// A directory or missing path prints a message and returns without throwing.
		if( !fs.isFile(path) ) {
			System.out.println(path.getName() + " is not file");
			return;
		}
		
		// Bytes are decoded with the platform default charset; the finally block closes the HDFS
		// stream even if printing fails.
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
	
	public static void HDFS_ReadMultipleResultFile(JobConf conf, String pathName) throws Exception{
		String rootPathName = getUserRootPath();
		FileSystem fs = FileSystem.get(conf);
		Path filePath = new Path(rootPathName+"/"+pathName);
		
		if( !fs.isDirectory(filePath) ) {
			System.out.println(pathName + " is not directory");
			return;
		}
		
		FileStatus[] fstatus = fs.listStatus( filePath );
		for(FileStatus file : fstatus) {
			// A name such as "part-r-00000" passes, while "_SUCCESS" or a subdirectory is skipped.
			// Files are printed in the order listStatus returns them.
			if( file.isFile() && file.getPath().getName().contains("part") ) {
				HDFS_ReadResultFile_Internal(conf, file.getPath());
			}
		}
	}
	
	public static void HDFS_CopyResultFileToLocal(JobConf conf, String pathName, String outName) throws Exception{
		String rootPathName = getUserRootPath();
		Path filePath = new Path( rootPathName+"/"+pathName );
		// FileWriter creates or truncates the local file before the source is checked, so a source
		// that is not a file leaves an empty local file.
		BufferedWriter bw = new BufferedWriter( new FileWriter(outName) );
		
		try {
			HDFS_CopyResultFile_Internal(conf, filePath, bw);
		} finally {
			bw.close();
		}
	}
	
	/**
	 * The caller owns bw and closes it. This method closes only its reader, so several sources can
	 * be appended to one writer, each line ending in the platform separator.
	 */
	private static void HDFS_CopyResultFile_Internal(JobConf conf, Path path, BufferedWriter bw) throws Exception {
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
	
	public static void HDFS_CopyMultipleResultFileToLocal(JobConf conf, String pathName, String outName) throws Exception {
		String rootPathName = getUserRootPath();
		FileSystem fs = FileSystem.get(conf);
		Path filePath = new Path(rootPathName+"/"+pathName);
		
		if( !fs.isDirectory(filePath) ) {
			System.out.println(pathName + " is not directory");
			return;
		}
		
		FileStatus[] fstatus = fs.listStatus( filePath );
		// The writer is opened only after the directory check passes, so a bad source leaves any
		// existing local file untouched. Every matching part file is appended to this single
		// output.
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
