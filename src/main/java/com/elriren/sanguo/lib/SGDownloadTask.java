/*
 * Downloads one file over HTTP on a background thread and saves it under the cocos2d-x cache
 * directory, keeping the relative path given as its name. The constructor joins a base address and
 * that name into the URL. start() hands the URL to a thread-pool executor, and doInBackground
 * streams the response to disk and returns a list whose size marks the outcome. onPostExecute
 * passes that outcome to the delegate on the GL thread through the shared static activity, which
 * setActivity must fill before any task finishes.
 */
package com.elriren.sanguo.lib;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;

public class SGDownloadTask extends AsyncTask<String, Void, ArrayList<String>> {
    /**
     * Static, so one call to setActivity serves every task created afterwards.
     */
    private static Cocos2dxActivity activity;
    public static final String HTTP_URL = "http://192.168.1.245:90/downLoad/file/";

    private String m_url;
    private String m_fileName;
    private SGDownloadTaskDelegate m_pDelegate;

    public static void setActivity(Cocos2dxActivity activity) {
        SGDownloadTask.activity = activity;
    }

    public void startDownload() {
    }

    public void setDelegate(SGDownloadTaskDelegate delegate) {
        m_pDelegate = delegate;
    }

    public SGDownloadTaskDelegate getDelegate() {
        return m_pDelegate;
    }

    public SGDownloadTask(String fileName, String httpAdress) {
        Log.v("cocos2d-x debug info", "--------SGDownloadTask");
        initWithName(fileName, httpAdress);
    }

    public void initWithName(String fileName, String httpAdress) {
        m_fileName = fileName;
        // The base is used as given, so it needs its own trailing '/': base 'files/' with name
        // 'ui/a.png' gives 'files/ui/a.png'.
        m_url = httpAdress + m_fileName;
    }

    public void start() {
        Log.v("cocos2d-x debug info", "--------Task start");
        // The thread-pool executor lets several tasks download at once instead of queuing on the
        // default serial executor.
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, m_url);
    }

    public void cancel() {
        // Passing true interrupts the worker thread if the download is running.
        cancel(true);
    }

    @Override
    protected ArrayList<String> doInBackground(String... params) {
        /*
        * ret the message showing the state
        * ret[0]:the state message
        * ret[1]:file name (only on success)
        * */
        ArrayList<String> ret = new ArrayList<String>();
        Log.v("cocos2d-x debug info", "--------Task doInBackground"+"  "+params[0]);
        try {
            HttpURLConnection connection = (HttpURLConnection) (new URL(params[0]).openConnection());
            connection.setConnectTimeout(60000);
            connection.setDoInput(true);
            connection.setRequestMethod("GET");
            Log.v("task out",params[0]);
            byte[] bytes=new byte[4096];
            InputStream inputStream  =connection.getInputStream();
            Log.v("cocos2d-x debug info", "--------new File");

            String rootPath = Cocos2dxHelper.getCacheDir();
            Log.v("sgdownloadtask", "sgdownloadtask" + rootPath);
            String dirPath = rootPath + m_fileName;
            // Keeps everything up to and including the last '/': root '/c/' plus 'ui/a.png' gives
            // '/c/ui/a.png', cut to '/c/ui/'.
            dirPath = dirPath.substring(0,(dirPath.lastIndexOf('/'))+1);
            // When the name has no '/' and the root ends with '/', the cut gives back the root and
            // mkdirs is skipped.
            if (!dirPath.equals(rootPath))
            {
                Log.v("sgdownloadtask", "in create dirs " + dirPath);
                (new File(dirPath)).mkdirs();
            }

            File file=new File(rootPath+m_fileName);
            OutputStream outputStream=new FileOutputStream(file);
            Log.v("cocos2d-x debug info", "--------write file");
            int size;
            // read returns up to 4096 bytes per pass and -1 at end of stream; only the bytes
            // actually read are written.
            while ((size=inputStream.read(bytes,0,bytes.length))!=-1)
            {
                Log.v("cocos2d-x debug info", "--------writing");
                outputStream.write(bytes,0,size);
            }

            Log.v("cocos2d-x debug info", "--------close io");
            outputStream.close();
            inputStream.close();
            connection.disconnect();
            ret.add("success");
            ret.add(m_fileName);
            Log.v("cocos2d-x debug info", "--------ret");
        } catch (Exception e) {
            Log.e("async_task", e.getMessage());
            ret.add("failed");
        }
        return ret;
    }

    @Override
    protected void onPostExecute(final ArrayList<String> result) {
        // onPostExecute runs on the UI thread; posting to the GL thread makes the delegate
        // callbacks run alongside the engine code.
        activity.runOnGLThread(new Runnable() {
                                   @Override
                                   public void run()
                                   {
                                       Log.v("cocos2d-x debug info", "--------Task onPostExecute");
                                       // List size is the outcome: one element means failure, two
                                       // mean success with the saved name; with no delegate
                                       // nothing happens.
                                       if (result.size() == 1 && m_pDelegate != null)
                                       {
                                           Log.v("cocos2d-x debug info", "--------false");
                                           m_pDelegate.downloadFail(m_fileName);
                                       }
                                       else if(result.size() == 2 && m_pDelegate != null)
                                       {
                                           Log.v("cocos2d-x debug info", "--------true");
                                           m_pDelegate.downloadOver(result.get(1));
                                       }
                                   }
                               }
        );
    }

    @Override
    protected void onCancelled() {

    }

    public String getM_url() {
        return m_url;
    }

    public void setM_url(String url) {
        m_url = url;
    }

    public String getM_fileName() {
        return m_fileName;
    }

    /**
     * Changing the name does not rebuild m_url, so a later download still fetches the old URL but
     * writes to the new path.
     */
    public void setM_fileName(String fileName) {
        m_fileName = fileName;
    }
}
