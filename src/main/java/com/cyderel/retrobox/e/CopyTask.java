/*
 * Runs in the background to decode an ECM file or unpack an archive from args[0] into a folder
 * under args[1] named from the source file, then reports to a listener on the UI thread. A result
 * of 0 means success, and any other value leads to onCopyFailed. The source path, ECM flag and
 * destination are static, so they are shared by all instances, and a second task overwrites the
 * values a first one will report.
 */
package com.cyderel.retrobox.e;

import android.os.AsyncTask;

import com.cyderel.retrobox.utility.Utility;

import java.io.File;

public class CopyTask extends AsyncTask<String, Void, Integer>
{
	private final String tag = getClass().getSimpleName();
	
	private CopyListener listener = null;
	private static boolean running = false;
	private static String copiedPath = null;
	private static boolean isEcm = false;
	private static String destPath = null;
	
	public CopyTask(CopyListener listener)
	{
		this.listener  = listener;		
	}
	
	public Integer copyFile(String... args)
	{
		int result = 0;
		copiedPath = args[0];
		
		if(copiedPath == null)
		{
			return 1;
		}

		String dirName = Utility.removeExtension(new File(copiedPath).getName());

		isEcm = Utility.isEcmFile(copiedPath);
		boolean isZipFile = Utility.isZipFile(copiedPath);

		// Only non-ECM targets get their directory created up front; for ECM files destPath is
		// handed to decodeEcm as is.
		if(!isEcm)
		{
			destPath = args[1] + "/" + dirName;
			File dir = new File(destPath);

			if(!dir.exists())
			{
				if(!dir.mkdirs())
				{
					return 1;
				}				
			}
		}
		else
		{
			destPath = args[1] + "/" + dirName;
		}

		try
		{
			if(isEcm)
			{
				result = Utility.decodeEcm(copiedPath ,destPath);
			}
			else if(isZipFile)
			{
				result =  Utility.extractZip(copiedPath, destPath, null);
			}
			else
			{
				result =  Utility.extract7z(copiedPath, destPath);
			}
		} 
		catch (RuntimeException e)
		{
			e.printStackTrace();
			return 1;
		}
		
		return result;
	}

	public void finishCopy(Integer result)
	{
		running = false;
		if(result == 0)
		{
			listener.onCopyDone(copiedPath, isEcm, destPath);
		}
		else
		{
			listener.onCopyFailed();
		}
	}

	@Override
	public Integer doInBackground(String... args)
	{
		return copyFile(args);		
	}

	@Override
	public void onPostExecute(Integer result)
	{
		finishCopy(result);
	}
	
	@Override
	public void onPreExecute()
	{
		running = true;
	}

	public interface CopyListener
	{
		public void onCopyDone(String path, boolean isEcm, String dir);
		public void onCopyFailed();
	}
}
