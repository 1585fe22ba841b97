/*
 * Polls for a marker file in the manager's redeploy directory on a low-priority thread, sleeping
 * the configured interval between checks, and resets the manager each time it deletes the marker;
 * setRun(false) ends the loop after the current sleep.
 */
package com.cyderex.rtx.core;

import com.cyderex.rtx.RTXManager;

import java.io.File;

/**
 * Watches the redeploy directory for a "_redeploy" marker file and
 * resets the manager whenever the marker is found and removed.
 */			
public class AutoDeployerThread extends Thread
{
	private static final int DEFAULT_INTERVAL = 5000;
	
	private volatile boolean run = true;
	private RTXManager mgr;
	private File file;
	private int interval;
	
	public AutoDeployerThread(RTXManager mgr)
	{
		setName("AutoDeployer"); //$NON-NLS-1$
		this.mgr = mgr;
		String wd = mgr.getWorkDirectory(); 
		String dd = mgr.getConfigurationProperties().getProperty("redeployDirectory", ""); //$NON-NLS-1$ //$NON-NLS-2$
		// Joins the two paths with exactly one separator, so "/srv/" plus "/deploy" and "/srv"
		// plus "deploy" both give "/srv/deploy".
		if (wd.endsWith(File.separator) && dd.startsWith(File.separator))
			dd = dd.substring(File.separator.length());
		else if (!wd.endsWith(File.separator) && !dd.startsWith(File.separator))
			dd = new StringBuffer(String.valueOf(File.separator)).append(dd).toString();
		String redeployDirectory = new StringBuffer(String.valueOf(wd)).append(dd).toString();
		file = new File(new StringBuffer(String.valueOf(redeployDirectory)).append(File.separator)
				.append("_redeploy").toString());
		try
		{
			interval = Integer.parseInt(mgr.getConfigurationProperties().getProperty("redeployCheckInterval").trim());
		}
		catch (Throwable e)
		{
			// A missing property or non-numeric text falls back to 5000 ms.
			interval = DEFAULT_INTERVAL;
		}
		
		// Clearing a leftover marker keeps it from triggering a reset on the first poll.
		if (file.exists())
			file.delete();
		
		this.setPriority(MIN_PRIORITY);
	}
	
	public void run()
	{
		while (run)
		{
			try
			{
				Thread.sleep(interval);
				if (file.exists())
				{
					boolean deleted = file.delete();
					// A marker that cannot be deleted causes no reset.
					if (deleted)
					{
						mgr.reset();
					}
					
				}
			}
			catch (InterruptedException e)
			{
			}	
		}
		//free resources
		mgr = null;
		file = null;
	}

	public void setRun(boolean run)
	{
		this.run = run;
	}

}
