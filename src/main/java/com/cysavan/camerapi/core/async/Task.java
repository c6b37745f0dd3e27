package com.cysavan.camerapi.core.async;

import com.cysavan.camerapi.core.util.IContext;
import com.cysavan.camerapi.core.util.Status;

/**
 * Base class for getting type of Status of this task.
 */
public abstract class Task<R> extends ICallback<R>
{
	
	private final int token;
	private Status status;
	private long startTime;
	private long runningStartTime;
	private IContext context;
	private long totalElapsedTime;
	private long runningTime;
	
	public Task(int token)
	{
		this(token, null);
	}
	
	public Task(int token, IContext context)
	{
		this.token = token;
		this.context = context;		
		this.status = Status.Initialize;
		this.startTime = System.currentTimeMillis( );
	}
	
	public void setContext( IContext context ) { this.context = context; }

	
	/**
	 * Returns the context of this task.
	 * @return The context of this task.
	 */
	public IContext getContextSdk( ) { return this.context; }

	/**
	 * Gets the token used to identify this task.
	 * @return Gets the token used to identify this task.
	 */
	public int getToken( ) { return this.token; }
	
	/**
	 * Updates the current status.
	 * @param status The new status.
	 */
	final void updateStatus( Status status )
	{
		this.status = status;
		long t = System.currentTimeMillis( );
		if ( status == Status.FinishedSuccessfully || status == Status.FinishedWithError )
		{
			this.totalElapsedTime = t - this.startTime;
			this.runningTime = t - this.runningStartTime;
			return;
		}
		
		if ( status == Status.Pending ) { this.startTime = t;return; }
		
		if ( status == Status.Running ) { this.runningStartTime = t; }
	}
	
	final long getTotalTime( ) { return this.totalElapsedTime; }
	
	final long getRunningTime( ) { return this.runningTime; }
	
	public Status getTaskStatus( ){ return this.status; }
	
	public abstract R execute( );
}
