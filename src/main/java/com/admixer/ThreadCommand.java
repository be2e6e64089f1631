package com.admixer;

import android.os.Message;

/**
 * Thread Command.
 * <p>Execute the command in new thread context, and fire in the handler.</P>
 *
 */
abstract class ThreadCommand extends BaseCommand{
	/**
	 * Whether the command is cancelled.
	 */
	protected volatile boolean cancelled = false;
	/**
	 * Thread priority.
	 */
	protected int threadPriority = -1;
	/**
	 * The thread for executing the command.
	 */
	protected Thread thread = null;
	/**
	 * The fire message ID.
	 */
	protected int fireMessageId;
	
	/**
	 * Execute the ThreadCommand.
	 * <p>THis method retrieve a new message ID and create a new Thread with using a runnable.
	 * The run methods execure the command handler method in new thread.
	 */
	public void execute(){
		// A new message ID per run means a message from an earlier run does not match and goes to
		// BaseCommand.
		this.fireMessageId = getMessageId();
		this.cancelled = false;
		
		this.thread = new Thread(new Runnable(){
			public void run() {
				// -1 leaves the worker thread at its default priority.
				if(threadPriority != -1){
					java.lang.Thread.currentThread().setPriority(threadPriority);
				}
				// handleCommand runs on the worker thread; Fire runs later on the handler's
				// thread.
				handleCommand();

				// handler에서 Fire를 부른다.
				try {
					Message msg = handler.obtainMessage(fireMessageId, ThreadCommand.this);
					handler.sendMessage(msg);
				} catch (Throwable e) {
					// The send is retried once after System.gc(); if it fails again Fire never
					// runs.
					System.gc();
					try {
						Message msg = handler.obtainMessage(fireMessageId, ThreadCommand.this);
						handler.sendMessage(msg);
					} catch (Throwable e2) {
						e2.printStackTrace();
					}
				}
			}					
		});
		thread.start();		
	}
	
	/**
	 * Cancel the command.
	 * <p>If the thread is already cancelled, the cancel method return without do nothing.</p>
	 * <p>Cancel process need to do sycronize, because cancel method may be called from other threads.</p>
	*/
	public void cancel() {
		// Cancel only sets the flag; the worker thread is not interrupted and handleCommand runs
		// to the end, but Fire is skipped.
		if (this.thread == null || this.cancelled) return;
		
		synchronized(this){
			this.cancelled = true;		
		}

		this.thread = null;
	}

	/**
	 * Command handler method.
	 * return된 후에 fire정보를 생성해서 handler에게 실행시킨다.
	 */
	public abstract void handleCommand();

	/**
	 * Handle the Message.
	 * <p>FireMessageId를 retrieve해서 fire를 실행시킨다.</p>
	 * <p>FireMessageId가 아니면 BaseCommand의 handleMessage를 실행시킨다.</p>
	 * @param msg 
	 * The message.
	 */
	protected void handleMessage(Message msg){
		if(msg.what == this.fireMessageId){
			if(!this.cancelled){
				Fire();
				// Clearing the thread after Fire makes a later cancel return early.
				this.thread = null;
			}
		}
		else{
			super.handleMessage(msg);
		}
	}
	
	/**
	 * Set the thread priority.
	 * @param newPriority
	 * The new thread priority.
	 */
	public void setThreadPriority(int newPriority){
		this.threadPriority = newPriority;
	}
}
