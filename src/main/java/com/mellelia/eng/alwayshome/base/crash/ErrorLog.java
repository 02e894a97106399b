/*
 * Records uncaught crashes to a text file, then lets the previous handler finish. Constructing an
 * instance saves the current default handler and installs this one in its place. On a crash it
 * writes the time and the stack trace to a timestamped file in the ahm/log folder of external
 * storage. It then passes the crash on, or kills the process when there was no earlier handler.
 */
package com.mellelia.eng.alwayshome.base.crash;

import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ErrorLog implements Thread.UncaughtExceptionHandler {
    //系统默认的UncaughtException处理类
    private final Thread.UncaughtExceptionHandler mDefaultCrashHandler;

    /**
     * Resolved once, when the class loads; the trailing slash lets file names be appended
     * directly.
     */
    private static final String PATH = Environment.getExternalStorageDirectory().getPath() + "/ahm/log/";

    public ErrorLog() {
        //获取系统默认的UncaughtException处理器
        mDefaultCrashHandler = Thread.getDefaultUncaughtExceptionHandler();

        //设置该CrashHandler为程序的默认处理器
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    /**
     * 当UncaughtException发生时会转入该重写的方法来处理
     */
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            dumpExceptionToSDCard(ex);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Handing off to the earlier handler keeps the platform's normal crash handling. Without
        // one, the process is killed so that it does not carry on after the crash.
        if (mDefaultCrashHandler != null) {
            mDefaultCrashHandler.uncaughtException(thread, ex);
        } else {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    /**
     * 将捕获的导致崩溃的错误信息保存在SD卡中
     */
    private void dumpExceptionToSDCard(Throwable ex) throws IOException {

        // the storage state result is not used
        Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

        File dir = new File(PATH);
        // The mkdirs result is not checked; if the folder cannot be made, opening the writer fails
        // and the catch below handles it.
        if (!dir.exists()) {
            dir.mkdirs();
        }

        long current = System.currentTimeMillis();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String time = formatter.format(new Date(current));
        // External storage takes no colons in a file name.
        File file = new File(PATH + time.replace(':', '-') + ".txt");

        try {
            PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(file)));
            pw.println(time);
            pw.println();
            ex.printStackTrace(pw);
            pw.close();
        } catch (Exception e) {
            // Goes through the local log wrapper, which prints only when its LOG_LEVEL allows.
            log.e("errorlog", "dump crash info failed");
        }
    }
}
