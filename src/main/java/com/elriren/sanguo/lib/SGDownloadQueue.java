/*
 * Runs a list of file downloads with at most four SGDownloadTask instances at once, acting as
 * their delegate. initWithArray loads the pending names and counters, startDownload fills free
 * slots from the head of the list, and each downloadOver frees a slot and refills it. Failed files
 * go back to the tail; enough failures cancel every running task and set the fail flag, which
 * callers read through getIsFail along with the counters.
 */
package com.elriren.sanguo.lib;

import android.util.Log;

import java.util.ArrayList;

public class SGDownloadQueue implements SGDownloadTaskDelegate {
	
	/**
	 * Cap on running tasks, compared with m_currentNum in addTask.
	 */
	final int MAX_TASKS = 4;

	/**
	 * Pending file names as a raw list of String; initWithArray assigns the caller's list itself,
	 * so changes made here are visible to the caller.
	 */
	private ArrayList m_tasks;
	/**
	 * Started tasks not yet reported done; downloadOver removes them by file name and
	 * cancelDownload cancels them.
	 */
	private ArrayList<SGDownloadTask> m_taskList;
	/**
	 * m_currentNum counts running tasks; m_lastNum counts unfinished files, starting at the list
	 * size and dropping only on success.
	 */
	private int m_currentNum;
	private int m_failNum;
	private int m_totalNum;
	private int m_lastNum;
	private String m_url;
	private boolean m_bIsFail;
	
	public int getCurrentNum(){
		return m_currentNum;
	}
	
	public void setCurrentNum(Integer num){
		m_currentNum = num;
	}

	public int getFailNum(){
		return m_failNum;
	}
	
	public void setFailNum(Integer num){
		m_failNum = num;
	}
	
	public int getTotalNum(){
		return m_totalNum;
	}
	
	public void setTotalNum(Integer num){
		m_totalNum = num;
	}
	
	public int getLastNum(){
		return m_lastNum;
	}
	
	public void setLastNum(Integer num){
		m_lastNum = num;
	}
	
	public static SGDownloadQueue createQueue()
	{
		return new SGDownloadQueue();
	}
	
	public SGDownloadQueue()
	{
		m_tasks = new ArrayList();
		m_taskList = new ArrayList<SGDownloadTask>();
		m_currentNum = 0;
		m_failNum = 0;
		m_totalNum = 0;
		m_lastNum = 0;
	}
	
	/**
	 * Resets counters but not m_taskList or the fail flag.
	 */
	public void initWithArray(ArrayList task, String url)
	{
		m_currentNum = 0;
		m_failNum = 0;
		m_tasks = task;
		m_totalNum = m_tasks.size();
		m_lastNum = m_totalNum;
		m_url = url;
	}
	
	public void startDownload()
	{
		Log.v("cocos2d-x debug info", "--------in startDownload");
		addTask();
	}
	
	public void addTask()
	{
		Log.v("cocos2d-x debug info", "--------in java addTask");
		// Each call starts one task and recurses until four run or the list is empty, e.g. 10
		// files from zero start 4 and leave 6 pending.
		if(m_currentNum < MAX_TASKS && m_tasks.size() > 0)
		{
			String fileName = (String) m_tasks.get(0);
			Log.v("cocos2d-x debug info", fileName);
			if(createOneTaskConnect(fileName))
			{
				m_tasks.remove(0);
				m_currentNum++;
			}else{
				m_tasks.remove(0);
				m_tasks.add(fileName);
			}
			addTask();
		}else{
			Log.v("Queue", "over task");
		}
	}
	
	public Boolean createOneTaskConnect(String fileName)
	{
		Log.v("cocos2d-x debug info", "--------in java createOneTaskConnect");
		// Each task gets the shared base URL and its own file name; the delegate is set before
		// start so completion reaches this queue.
		SGDownloadTask task = new SGDownloadTask(fileName, m_url);
		Log.v("cocos2d-x debug info", "----------0");
		Log.v("cocos2d-x debug info", String.valueOf(task));
		Log.v("cocos2d-x debug info", String.valueOf(m_taskList));
		m_taskList.add(task);
		Log.v("cocos2d-x debug info", "----------1");
		task.setDelegate(this);
		Log.v("cocos2d-x debug info", "----------2");
		task.start();
		return true;
	}
	
	public void addDownloadTask(String url)
	{
		
	}
	
	public void cancelDownload()
	{
		for(int i = 0; i < m_taskList.size(); i++)
		{
			SGDownloadTask task = m_taskList.get(i);
			task.cancel();
		}
	}
	
	@Override
	public void downloadOver(String fileName)
	{
		Log.v("Quene", "downloadOver");
		m_currentNum--;
		m_lastNum--;
		// A success also lowers the fail count, so failures must cluster to reach the cancel
		// threshold.
		if(m_failNum > 0){
			m_failNum--;
		}
		for(int i = 0; i < m_taskList.size(); i++)
		{
			if(m_taskList.get(i) != null && fileName == m_taskList.get(i).getM_fileName())
			{
				m_taskList.remove(i);
				break;
			}
		}
		// Refills the freed slot from the pending list.
		addTask();
	}
	
	@Override
	public void downloadFail(String fileName)
	{
		Log.v("Quene", "downloadFail");
		m_currentNum--;
		// The file is retried later from the tail, but no task starts here; the slot is refilled
		// only on a later downloadOver.
		m_tasks.add(fileName);
		m_failNum++;
		// E.g. with 2 names pending after the re-add and a fail count of 2, 2 >= 2 cancels every
		// task; with a longer list, a count of five does.
		if(m_failNum >= 5 || m_failNum >= m_tasks.size())
		{
			cancelDownload(); 
			this.setIsFail(true);
		}
	}

	
	public boolean getIsFail()
	{
		return m_bIsFail;
	}
	
	public void setIsFail(boolean bIsFail)
	{
		m_bIsFail = bIsFail;

	}
}
