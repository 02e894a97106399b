/*
 * Records this app's own network traffic into text files under an "AppX-Traffic" folder on
 * external storage and rolls those files up into coarser summaries. Each stored line is "key
 * download upload", with values in megabytes to two decimals. creatFile opens the single shared
 * output stream that dataGet and both operate methods write through; until it succeeds, saveData
 * writes nothing. readData loads a file's lines into dataOfTraffic, which operateDataFile,
 * operateDailyFile and getFormData then consume, and closeOutFile ends writing.
 */
package com.mellelia.eng.alwayshome.client.usage;

import android.net.TrafficStats;
import android.os.Environment;

import com.mellelia.eng.alwayshome.client.model.usage.UsageData;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 流量数据管理类
 * 流量统计文件的读写与汇总
 */

public class DataManager {
	private static final String TAG = "DataManager";
	private List<String> dataOfTraffic;

	private boolean flag = false;
	private OutputStream output = null;

	private DecimalFormat df;
	private int appid;
	/**
	 * Byte-counter baselines for this UID; each dataGet reports only the traffic since the
	 * previous call (or since construction).
	 */
	private float downStart;
	private float upStart;

	public DataManager() {
		df = new DecimalFormat("#0.00");

		appid = android.os.Process.myUid();
		downStart = TrafficStats.getUidRxBytes(appid);
		upStart = TrafficStats.getUidTxBytes(appid);
	}

	/**
	 * 条件创建文件
	 * @param dateString 文件名（不含扩展名）
	 * @param create 是否以追加方式打开
	 */
	public void creatFile(String dateString, boolean create) {
		File path = new File(Environment.getExternalStorageDirectory().getPath(), "AppX-Traffic");
		if (!path.exists()) {
			path.mkdirs();
		}
		try {
			File file = new File(path + "/" + dateString + ".txt");
			// The file is created only when it is missing; flag is never set to true in this
			// class.
			if (!file.exists() || flag) {
				file.createNewFile();
				flag = false;
			}

			try {
				// With create false the stream truncates the file, and with true it appends.
				output = new FileOutputStream(file, create);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 统计流量并存盘
	 */
	public void dataGet() {
		float downEnd = TrafficStats.getUidRxBytes(appid);
		float upEnd = TrafficStats.getUidTxBytes(appid);

		// Byte delta to megabytes, e.g. 5,242,880 bytes gives 5.0, which divided by 2.6 formats as
		// "1.92".
		float down = (downEnd - downStart) / (1024f * 1024);
		float up = (upEnd - upStart) / (1024f * 1024);

		String downData = df.format((float) (down / 2.6));
		String upData = df.format((float) (up / 2.6));

		// Advancing the baselines keeps the next call from counting the same bytes again.
		downStart = downEnd;
		upStart = upEnd;

		saveData("", downData, upData);
	}

	/**
	 * 存储数据
	 * @param date 日期键，为空时使用当前的日-小时
	 * @param download 下行流量
	 * @param upload 上行流量
	 */
	private void saveData(String date, String download, String upload) {
		if (output == null) {
			return;
		}

		// An empty key becomes the current day-hour, giving a line such as "07-14 1.92 0.40".
		String text = date.isEmpty() ? getSystemTime("dd-HH") + " " + download + " " + upload + "\r\n" :
				date + " " + download + " " + upload + "\r\n";

		try {
			byte[] writeBuf = text.getBytes();
			output.write(writeBuf);
			output.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 读取数据
	 * @param dateString 文件名（不含扩展名）
	 * @return 文件存在为true
	 */
	public boolean readData(String dateString) {
		File path = new File(Environment.getExternalStorageDirectory().getPath(), "AppX-Traffic");
		String sname = dateString + ".txt";

		File file = new File(path + "/" + sname);
		if(!file.exists()) {
			return false;
		}

		// A fresh list is made on each successful read; the operate methods use this list, so
		// readData must succeed before they are called.
		dataOfTraffic = new ArrayList<>();

		try {
			FileInputStream in = new FileInputStream(file);
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			String line;
			while ((line = reader.readLine()) != null) {
				dataOfTraffic.add(line);
			}

			reader.close();

		} catch (IOException e) {
			e.printStackTrace();
		}

		return true;
	}

	/**
	 * 分割小时为天
	 */
	public void operateDataFile() {
		if (dataOfTraffic.size() == 0) {
			return;
		}

		String[] last = null;
		for (int i = 0; i < dataOfTraffic.size(); i++) {
			// Fields are split on single spaces: key, download, upload.
			String[] data = dataOfTraffic.get(i).split(" ");
			if (last == null) {
				last = data;
			} else {
				// Only adjacent lines with the same key are merged, e.g. "13 1.00 0.50" followed
				// by "13 0.25 0.10" becomes "13 1.25 0.60"; a key that comes back later starts a
				// new run.
				if (last[0].equals(data[0])) {    //同一天，累积值
					try {
						Float down = Float.valueOf(data[1]) + Float.valueOf(last[1]);
						Float up = Float.valueOf(data[2]) + Float.valueOf(last[2]);
						last[1] = df.format(down);
						last[2] = df.format(up);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				} else {
					// A key change writes the finished run to whatever stream creatFile opened.
					saveData(last[0], last[1], last[2]);
					last = data;
				}
			}
		}

		if (last == null) {
			return;
		}

		// The last run has no following key change, so it is written here.
		saveData(last[0], last[1], last[2]);
	}

	/**
	 * 分割天为周
	 */
	public void operateDailyFile(String week) {
		if (dataOfTraffic.size() == 0) {
			return;
		}

		String[] last = null;
		// Every line is summed into one total, whatever its key.
		for (int i = 0; i < dataOfTraffic.size(); i++) {
			String[] data = dataOfTraffic.get(i).split(" ");
			if (last == null) {
				last = data;
			} else {
				try {
					Float down = Float.valueOf(data[1]) + Float.valueOf(last[1]);
					Float up = Float.valueOf(data[2]) + Float.valueOf(last[2]);
					last[1] = df.format(down);
					last[2] = df.format(up);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
		}

		if (last == null) {
			return;
		}

		// If the week passed in matches the current "YYYY-w" string, the total is keyed by month
		// and weekday; otherwise it is keyed by today's "MM-dd".
		if (week.equals(getSystemTime("YYYY-w"))) {
			saveData(getWeekOfDate(), last[1], last[2]);
		} else {
			saveData(getSystemTime("MM-dd"), last[1], last[2]);
		}
	}

	/**
	 * 关闭输出流
	 */
	public void closeOutFile() {
		if (output == null) {
			return;
		}

		try {
			output.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 按照inFormat格式获取系统当前时间字符串
	 * @param inFormat 时间格式
	 * @return 格式化后的当前时间
	 */
	public String getSystemTime(String inFormat) {
		// A new formatter is built on each call, using the default locale.
		SimpleDateFormat formatter = new SimpleDateFormat(inFormat);
		Date curDate = new Date(System.currentTimeMillis());
		String str = formatter.format(curDate);

		return str;
	}

	/**
	 * 返回当前的月-星期序号。
	 * @return 月-星期序号（星期日为1）
	 */
	private String getWeekOfDate() {
		SimpleDateFormat formatter = new SimpleDateFormat("MM");
		String weekChar[] = { "1", "2", "3", "4", "5", "6", "7" };
		Date curDate = new Date(System.currentTimeMillis());
		String str = formatter.format(curDate);

		Calendar cd = Calendar.getInstance();
		cd.setTime(curDate);
		// DAY_OF_WEEK runs from 1 for Sunday to 7, e.g. a Wednesday in March gives "03-4".
		return str + "-" + weekChar[cd.get(Calendar.DAY_OF_WEEK) - 1];
	}

	/**
	 * 读取data的值
	 * 读取的dataString数值与data的值相对应
	 * @param usage 存放读取结果
	 * @param dataString 文件名（不含扩展名）
	 * @return 文件存在，且读取到数值为true
	 */
	public boolean getFormData(UsageData usage, String dataString) {
		if (!readData(dataString)) {
			return false;
		}

		if (dataOfTraffic.size() == 0) {
			return false;
		}

		boolean flag = false;

		for (int i = 0; i < dataOfTraffic.size(); i++) {
			String[] values = dataOfTraffic.get(i).split(" ");
			// The slot comes from the key's text after its first '-'. For 24-slot arrays the hour
			// is shifted, so "07-00" fills slot 0. Otherwise the number is 1-based, so weekday 1
			// fills slot 0.
			int index = Integer.valueOf(values[0].split("-")[1]);
			if (usage.upload.length == 24) {
				index += 1;
			}

			try {
				float down = Float.valueOf(values[1]);
				usage.download[index - 1] = down;
				float up = Float.valueOf(values[2]);
				usage.upload[index - 1] = up;
				flag = true;
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}

		// True once at least one line has parsed into the arrays.
		return flag;
	}
}
