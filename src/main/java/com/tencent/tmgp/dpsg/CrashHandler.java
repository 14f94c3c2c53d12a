/*
 * Crash screen that packages crash data and uploads it to an FTP server. onCreate copies the dump
 * path, UUID and Java stack trace from the launching intent into fields, then clicks its own
 * report button so the upload starts at once. tryUploadFTP runs on a worker thread. It writes the
 * stack trace to a cache file, zips that file with the dump file and deletes both, then passes the
 * zip to ftpUploadCPPTrace. onCreate must set the fields before the upload runs, because
 * tryUploadFTP reads them directly.
 */
package com.tencent.tmgp.dpsg;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.youngzone.trotk.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

public class CrashHandler extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.crashtitle);
		setContentView(R.layout.crashhandler);
		
		final Button reportButton = findViewById(R.id.report);
		Intent intent = getIntent();
		// A missing extra yields null here, replacing the field's empty-string default.
		dumppath = intent.getStringExtra("dumppath");
		uuid = intent.getStringExtra("UUID");
		log = intent.getStringExtra("JAVAStackTrace");
		reportButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			   // The zip and upload run in the background step; onPostExecute closes the screen.
			   final AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {				   
				        protected Void doInBackground(Void... params) {
				        	// Zipping and uploading happen here, off the main thread; the boolean
				        	// result is ignored.
				        	tryUploadFTP(getString(R.string.author_email));
				            return null;
				        }
				        protected void onCancelled() {
				        }
				        protected void onPostExecute(Void result) {
				        	finish();
				        }
			   };
			   task.execute();
			   // After 3000 ms an unfinished task is cancelled; a cancelled task never reaches
			   // onPostExecute, so finish does not run.
			   reportButton.postDelayed(new Runnable() {
				        public void run() {
				            if (task.getStatus() != AsyncTask.Status.FINISHED) task.cancel(true);
				        }
			   }, 3000);
			}
		});
		
		// Clicking in code starts reporting without any user input; the button stays tappable, and
		// each further tap starts another task.
		reportButton.performClick();
	}

	/**
	 * Returns true when ftpUploadCPPTrace returns without throwing, even if it reports "0". Errors
	 * while zipping are rethrown as RuntimeException rather than returned as false.
	 */
	boolean tryUploadFTP(String emailAddress){
		String cacheDirPath = getCacheDir().getAbsolutePath();
		// The trailing slash lets file names be joined by plain concatenation.
		if(!cacheDirPath.endsWith("/"))
			cacheDirPath += "/";
		
		//生成日志
		try {
			Log.i("JAVA Dump", "JAVA Dump Generating!");

			// The trace file is named uuid followed by the author_email string; the zip step must
			// build the same name. If log is null, the exception is caught and the trace file
			// stays empty.
			FileOutputStream fout = new FileOutputStream(cacheDirPath + uuid + getString(R.string.author_email));
			try {
				byte[] bytes = log.getBytes();
				fout.write(bytes);
			} finally {
				fout.close();
			}
			Log.i("JAVA Dump", "JAVA Dump Generated!");
		} catch (Exception e) {
			Log.i("JAVA Dump", "JAVA Dump Failed!");
			e.printStackTrace();
		}
		
		Log.i("zip", "Zipping dump!");
		BufferedInputStream bis = null;
		BufferedInputStream jbis = null;
		ZipOutputStream zos = null;
		// Both source files are deleted in the finally block whether zipping succeeds or fails, so
		// afterwards only the zip holds their content.
		File dmpfileOrDir = new File(dumppath);	
		File jmpfileOrDir = new File(cacheDirPath + uuid + getString(R.string.author_email));	
		File zipFile = new File(cacheDirPath + uuid + ".zip");
		try {
			FileOutputStream fos = new FileOutputStream(zipFile);
			zos = new ZipOutputStream(new BufferedOutputStream(fos));

			if(dmpfileOrDir.exists()){
				FileInputStream fis = new FileInputStream(dmpfileOrDir);
				// Entries use only the file's base name, so directories in dumppath do not appear
				// inside the archive.
				ZipEntry entry = new ZipEntry(dmpfileOrDir.getName());
				zos.putNextEntry(entry);
				bis = new BufferedInputStream(fis, BUFF_SIZE);
		
				int byteCount = 0;
				byte data[] = new byte[BUFF_SIZE];
				// Copies up to BUFF_SIZE bytes per read until read returns -1; a 25000-byte dump
				// typically goes out as writes of 10240, 10240 and 4520 bytes.
				while ((byteCount = bis.read(data, 0, BUFF_SIZE)) != -1) {
					zos.write(data, 0, byteCount);
				}
				zos.flush();
				zos.closeEntry();
				fis.close();
			}
			
			// A file that does not exist is left out of the zip rather than treated as an error.
			if(jmpfileOrDir.exists()){
				FileInputStream fis = new FileInputStream(jmpfileOrDir);
				ZipEntry entry = new ZipEntry(jmpfileOrDir.getName());
				zos.putNextEntry(entry);
				jbis = new BufferedInputStream(fis, BUFF_SIZE);
		
				int byteCount = 0;
				byte data[] = new byte[BUFF_SIZE];
				while ((byteCount = jbis.read(data, 0, BUFF_SIZE)) != -1) {
					zos.write(data, 0, byteCount);
				}
				zos.flush();
				zos.closeEntry();
				fis.close();
			}
		} catch (FileNotFoundException fnf) {
			dmpfileOrDir.delete();
			jmpfileOrDir.delete();
			fnf.printStackTrace();
			// Wrapping in an unchecked exception lets it leave this method, so no upload is
			// attempted.
			throw new RuntimeException(fnf);
		} catch (IOException ioe) {
			dmpfileOrDir.delete();
			jmpfileOrDir.delete();
			ioe.printStackTrace();
			throw new RuntimeException(ioe);	
		} finally {
			dmpfileOrDir.delete();
			jmpfileOrDir.delete();
			try {
				if (bis != null)
					bis.close();
				if (jbis != null)
					jbis.close();
				if (zos != null) {
					// finish writes the archive's closing directory; close then releases the
					// underlying file stream.
					zos.finish();
					zos.close();
				}
				Log.i("zip", "ZIP Dump Finished!");
			} catch (IOException ioe) {
				Log.i("zip", "ZIP Dump Failed!");
				ioe.printStackTrace();
				throw new RuntimeException(ioe);
			}
		}
				
		try {
			Log.i("zip", "Uploading Dump Zip File!");
			// The remote file takes the same name as the local zip, uuid followed by ".zip".
			String se = ftpUploadCPPTrace(getString(R.string.ftpurl), 
					getString(R.string.ftpport),
					getString(R.string.ftpusername),
					getString(R.string.ftppassword),
					getString(R.string.ftpremotePath),	
					getString(R.string.ftpfileNamePath),
					uuid+".zip",
					zipFile);
			// se is "1" when the server stored the file and "0" otherwise; it is only logged, as
			// the log tag.
			Log.i(se, "ftpUpload se");
			return true;
		} catch (Exception e) {
			Log.i("0", "ftpUpload failed");
			e.printStackTrace();
			return false;
		}
	}
    public String ftpUploadJAVATrace(String url, String port, String username, String password, String remotePath, String fileNamePath, String fileName){
    	return "0";
    }
    /**
     * Returns "0" if login fails or the server refuses the file, and "1" if storeFile succeeds.
     * Connection and stream errors propagate as IOException, and a non-numeric port throws
     * NumberFormatException. The finally block disconnects in every case, including the early
     * return after a failed login.
     */
    public String ftpUploadCPPTrace(String url, String port, String username, String password, String remotePath, String fileNamePath, String fileName, File zipFile) throws IOException{
    	FTPClient ftp = new FTPClient();
    	try {
    		ftp.connect(url, Integer.parseInt(port));
    		if (!ftp.login(username, password))
    			return "0";
    		// If the directory cannot be entered, one attempt is made to create and enter it; the
    		// results of those two calls are not checked.
    		if (!ftp.changeWorkingDirectory(remotePath)) {
    			ftp.makeDirectory(remotePath);
    			ftp.changeWorkingDirectory(remotePath);
    		}
    		// Binary mode sends the zip bytes unchanged, and passive mode makes the client open
    		// the data connection.
    		ftp.setFileType(FTP.BINARY_FILE_TYPE);
    		ftp.enterLocalPassiveMode();
    		FileInputStream fis = new FileInputStream(zipFile);
    		boolean stored;
    		try {
    			stored = ftp.storeFile(fileName, fis);
    		} finally {
    			fis.close();
    		}
    		ftp.logout();
    		return stored ? "1" : "0";
    	} finally {
    		if (ftp.isConnected())
    			ftp.disconnect();
    	}
    }    
    
	/**
	 * Size of the copy buffer and of each BufferedInputStream used while zipping.
	 */
	private static final int BUFF_SIZE = 10240;
	public String dumppath = "";
	/**
	 * Names the trace file, the local zip and the remote file.
	 */
	public String uuid = "";
	public String log = "";
	public static final String TAG = "CrashHandler"; 
}
