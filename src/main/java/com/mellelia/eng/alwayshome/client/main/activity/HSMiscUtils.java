package com.mellelia.eng.alwayshome.client.main.activity;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.provider.Settings;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

class HSMiscUtils {

    private final static String TAG = "hswatchService";

    public final static int PER_USER_RANGE = 100000;

    private static String bootMac = null;

    private static String sn = null;

    private static String cpuid = null;

    private static String version_name = null;

    private static String androidid = null;

    public static String shellExec(String cmd){
        String rstRtn="";
        Runtime r = Runtime.getRuntime();
        if(r == null){
            Log.d(TAG, "Create runtime false!");
        }
        try {
            // 执行命令
            Process p = r.exec(cmd);
            BufferedReader in = new BufferedReader(new InputStreamReader(p
                    .getInputStream()));
            String inline;

            if ((inline = in.readLine()) != null) {
                rstRtn = inline;
            }
            in.close();
            p.destroy();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return rstRtn;
    }


    public static String callShell(String command){
        String rstRtn="";
        Runtime r = Runtime.getRuntime();
        if(r == null){
            Log.d(TAG, "Create runtime false!");
        }
        String[] args = { "sh", "-c", command };

        try {
            Process p = r.exec(args);
            BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String inline;

            if ((inline = in.readLine()) != null) {
                rstRtn = inline;
            }
            in.close();
            p.destroy();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return rstRtn;

    }



    public static String FileRead(String fname){
        String ret = "";
        try{
            FileReader fin = new FileReader(fname);
            BufferedReader br = new BufferedReader(fin);

            String s;
            StringBuffer buf = new StringBuffer("");

            while ((s = br.readLine()) != null) {
                if(buf.length() > 0){
                    buf.append("\n" + s);
                }else{
                    buf.append(s);
                }
            }
            if(buf.length()>0){
                ret = buf.toString();
            }
            br.close();
            fin.close();
        }catch (FileNotFoundException e) {
        }catch(Exception e){
            e.printStackTrace();
        }
        return ret;
    }


    public static void FileWrite(String fName, String strTxt){
        try{
            File f = new File(fName);
            FileWriter fw = new FileWriter(f, false);
            fw.write(strTxt);
            fw.close();
        }catch(Exception e){
            e.printStackTrace();
        }
    }


    public static boolean versionCompare(String newVer, String oldVer){
        if(newVer==null || oldVer==null){
            return false;
        }
        String[] version1Array = newVer.split("\\.");
        String[] version2Array = oldVer.split("\\.");
        if(version1Array.length<3 || version2Array.length<3 ){
            return false;
        }
        for (int i = 0; i < 3; i++) {
            int v1 = Integer.parseInt(version1Array[i], 10);
            int v2 = Integer.parseInt(version2Array[i], 10);
            if (v2 > v1) {
                return true;
            } else if (v2 < v1) {
                return false;
            }
        }
        return false;
    }

    public static String getBootMac(){
        if(bootMac == null){
            bootMac = shellExec("getprop ro.boot.mac");
        }
        return bootMac;
    }

    public static String getSN(){
        if(sn == null){
            sn = shellExec("getprop ro.serialno");
        }
        return sn;
    }

    public static String getCPU_ID(){
        if(cpuid == null){
            cpuid = HSMiscUtils.callShell("awk '/Serial/ {print $3}' \'/proc/cpuinfo\'");
        }
        return cpuid;
    }

    public static String getVersion_Name(Context context){
        if(version_name == null){
            try {
                PackageManager pm = context.getPackageManager();
                PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
                version_name = pi.versionName;
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return version_name;
    }

    public static String getAndroid_ID(Context context){
        return Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID);
    }
    /**
     * 静默安装
     */
    public static void installApkInSilence(String path, String appName) {
        try {
            //通过ActivityThread获取getPackageManager方法并执行
            Class<?> ActivityThread_class = Class.forName("android.app.ActivityThread");
            Class<?>[] getPDArgs = getParamTypes(ActivityThread_class, "getPackageManager");
            Method pm_Method = ActivityThread_class.getMethod("getPackageManager", getPDArgs);
            Object pm_class = pm_Method.invoke(ActivityThread_class);

            //调用installPackageAsUser方法静默安装
            Class<?> pm_class_class = pm_class.getClass();
            Class<?>[] paramTypes = getParamTypes(pm_class_class, "installPackageAsUser");
            Method install_Method = pm_class_class.getMethod("installPackageAsUser", paramTypes);
            install_Method.invoke(pm_class, path, null, 64, appName, getUserId(Binder.getCallingUid()));
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    /**
     * 删除软件
     */
    public static void deleteApkInSilence(String pkgName, int userId) {
        try {
            Class<?> ActivityThread_class = Class.forName("android.app.ActivityThread");
            Class<?>[] getPDArgs = getParamTypes(ActivityThread_class, "getPackageManager");
            Method pm_Method = ActivityThread_class.getMethod("getPackageManager", getPDArgs);
            Object pm_class = pm_Method.invoke(ActivityThread_class);

            Class<?> pm_class_class = pm_class.getClass();
            Class<?>[] paramTypes = getParamTypes(pm_class_class, "deletePackageAsUser");
            Method deletePackage_Method = pm_class_class.getMethod("deletePackageAsUser", paramTypes);
            // deletePackageAsUser(packageName, versionCode, observer, userId, flags); -1 is any version.
            deletePackage_Method.invoke(pm_class, pkgName, -1, null, userId, 64);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    /**
     * 通过反射获取参数类型
     */
    public static Class<?>[] getParamTypes(Class<?> cls, String methodName) {
        Method[] methods = cls.getMethods();
        Class<?>[] res = null;
        for (int i = 0; i < methods.length; i++) {
            if (methods[i].getName().equals(methodName)) {
                res = methods[i].getParameterTypes();
            }
        }
        return res;
    }

    public static int getUserId(int uid) {
        return uid / PER_USER_RANGE;
    }
}
