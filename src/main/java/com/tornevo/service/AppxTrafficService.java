/*
 * Updates traffic data files through DataManager each time this receiver gets a broadcast: first
 * the daily file named after today's date, then today's data is folded into a weekly file and a
 * monthly file. A failed read in the daily step stops the whole update, while a failed read in the
 * weekly or monthly step only skips that step.
 */
package com.tornevo.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mellelia.eng.alwayshome.client.usage.DataManager;

public class AppxTrafficService extends BroadcastReceiver
{
	DataManager dataManager = new DataManager();//数据管理器对象
	
	@Override   
	public void onReceive( Context context, Intent intent )
	{
		String fileName = dataManager.getSystemTime("yyyy-MM-dd");		//获取系统时间，并作为数据文件的文件名

		String filePathName = fileName + "-data";		//数据文件名
		dataManager.creatFile( fileName, false );			//在本地创建或查找存储流量数据的文件
		
		if( !dataManager.readData(filePathName) )		//读取本地手机文件数据
		{		
			return;						//如果读取失败则结束
		}
		
		dataManager.operateDataFile();						//更新数据并写入数据文件
		dataManager.closeOutFile();							//关闭数据输出流
			
		// closeOutFile runs after each step, including when its read fails, before the next
		// creatFile.
		String weekDataFileName = dataManager.getSystemTime("YYYY-w");		//获取系统时间，作为每周数据文件的文件名
		dataManager.creatFile( weekDataFileName, true );				//在本地创建或查找每周数据文件
		
		if( !dataManager.readData(fileName) )			//读取当日的数据文件
		{		
			;										//如果读取失败什么都不做
		}
		else											//读取成功则更新每周累积流量数据
		{		
			dataManager.operateDailyFile(weekDataFileName);			//更新每周数据
		}

		dataManager.closeOutFile();						//关闭文件
			
		/******更新每月的流量累积数据******/
		String monthDataFileName = dataManager.getSystemTime( "yyyy-MM");		//获取系统时间，作为每月数据文件名
		dataManager.creatFile( monthDataFileName, true );			//在本地创建或查找每月数据文件
		
		if( !dataManager.readData(fileName) )									//读取当日的数据文件
		{	
			;										//如果读取失败什么都不做
		}
		else										//读取成功则更新每月累积流量数据
		{
			dataManager.operateDailyFile(monthDataFileName);		//更新每月数据
		}
			
		dataManager.closeOutFile();			//关闭数据输出流
	}
}
