/*
 * Writes log lines to a text file under AppX-Logs on external storage. The constructor creates a
 * new file named from the current month, day and time, writeLogs appends one line per call and
 * flushes it at once, and closeLogFile closes the stream. If the folder or file cannot be opened,
 * output stays null and every writeLogs call returns without writing.
 */
package com.tornevo.service;

import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AppxSaveLogs
{
	private OutputStream output = null;
	public AppxSaveLogs()
	{
	    createAndOpenLogFile();
	}
	
	public void createAndOpenLogFile()
    {	
    	File path = new File(Environment.getExternalStorageDirectory().getPath(), "AppX-Logs");

	    if (!path.exists()) path.mkdirs();
	    
	    try
	    {
	    	// The name has second resolution and no year.
	    	String filename = getSystemTimeForFileName();
	    	File file = new File(path + "/" + filename + ".txt");
	    	file.createNewFile();

		    try
		    {
		    	output = new FileOutputStream(file);
		    }
		    catch (FileNotFoundException e)
		    {
	            e.printStackTrace();
	        }
        }
	    catch (IOException e)
	    {
            	e.printStackTrace();
        }
    }
	
	public void writeLogs(String tag, String text)
	{
		if(output == null)
		{
			return;
		}
		
		// Each line has the form tag(time)[GetSystemMss value]-------text and ends in CRLF.
		String out = tag + "(" + getSystemTimeForLog() + ")[" + AppxService.GetSystemMss() + "]-------" + text + "\r\n";
		// Encoded with the platform default charset.
		byte buffer[] = out.getBytes();
		
		try
		{
			output.write(buffer);
			// Flushing per line keeps the file complete up to the last call.
			output.flush();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	public void closeLogFile()
	{
		if(output == null)
		{
			return;
		}
	    try
	    {
            output.close();
	    }
	    catch(IOException e)
	    {
            e.printStackTrace();
	    }
	}
	
	public String getSystemTimeForFileName()//获取当前系统时间
	{
		SimpleDateFormat formatter = new SimpleDateFormat("MM-dd-HH-mm-ss");
		Date curDate = new Date(System.currentTimeMillis());//获取当前时间     
		String string = formatter.format(curDate);
		
		return string;
	}
	
	public String getSystemTimeForLog()
	{
		SimpleDateFormat formatter = new SimpleDateFormat("MM-dd-HH:mm:ss");
		Date curDate = new Date(System.currentTimeMillis());//获取当前时间     
		String string = formatter.format(curDate);
		
		return string;
	}
}
